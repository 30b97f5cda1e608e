package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.support.exceptions.ErrorException;

/**
 * VALUES (row), (row) ...; children are the rows. The columns are the first row's values.
 */
public class AETableConstructor extends AERelationalExpr
{
    /**
     * Appends a row and makes this node its parent.
     */
    public void addRow(AEValueExprList in_row)
    {
        addChild(in_row);
    }

    @Override
    public int getColumnCount()
    {
        // Needs at least one row, since there is no child 0 until addRow is called. The width of
        // later rows is not checked here.
        return ((AEValueExprList) getChild(0)).getNumChildren();
    }

    @Override
    public IColumn getColumn(int in_index)
    {
        // Column types come from the first row only.
        return ((AEValueExprList) getChild(0)).getChild(in_index).getColumn();
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
