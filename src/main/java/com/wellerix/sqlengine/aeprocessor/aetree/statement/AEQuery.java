package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.AENode;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * A query statement; children [root relational expression].
 */
public class AEQuery extends AENode implements IAEStatement
{
    public AEQuery(AERelationalExpr in_root)
    {
        super(in_root);
    }

    /**
     * @return A new list of the query's result columns.
     */
    public ArrayList<IColumn> createResultSetColumns()
    {
        // Child 0 is always the root relation given to the constructor.
        AERelationalExpr root = (AERelationalExpr) getChild(0);
        ArrayList<IColumn> columns = new ArrayList<IColumn>();
        // Uses getColumnCount, so an AESort root yields only the visible columns, without hidden
        // sort keys.
        for (int i = 0; i < root.getColumnCount(); i++)
        {
            columns.add(root.getColumn(i));
        }
        // The list is new, but it holds the tree's own column objects, so changes to them show in
        // the tree.
        return columns;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
