package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * SELECT list FROM operand; children [operand, projection list]. Column i is the result column of
 * projection item i.
 */
public class AEProject extends AEUnaryRelationalExpr
{
    public AEProject(AERelationalExpr in_operand, AEValueExprList in_projectionList)
    {
        super(in_operand, in_projectionList);
    }

    /**
     * @return The select list.
     */
    public AEValueExprList getProjectionList()
    {
        return (AEValueExprList) getChild(1);
    }

    @Override
    public int getColumnCount()
    {
        return getProjectionList().getNumChildren();
    }

    @Override
    public IColumn getColumn(int in_index)
    {
        // Returns the item's own column object, so the renames made in updateMetadata show through
        // here.
        return getProjectionList().getChild(in_index).getColumn();
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    /**
     * Names the unnamed result columns of expressions _c0, _c1, ... by position.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        // Example: SELECT a, b + 1 gives columns a and _c1. The suffix is the position in the
        // whole list, not a count of the unnamed items.
        for (int i = 0; i < getColumnCount(); i++)
        {
            IColumn column = getColumn(i);
            // Only ColumnMetadata can be renamed; an unnamed column of another IColumn type keeps
            // its empty or null name.
            if ((null == column.getName() || column.getName().isEmpty()) && column instanceof ColumnMetadata)
            {
                ((ColumnMetadata) column).setName("_c" + i);
                ((ColumnMetadata) column).setLabel("_c" + i);
            }
        }
    }
}
