package com.wellerix.sqlengine.aeprocessor.aetree.statement;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

/**
 * INSERT INTO table [(columns)] VALUES ... / query; children [table, insert columns (possibly
 * empty), source].
 */
public class AEInsert extends AERowCountStatement
{
    public AEInsert(AETable in_table, AEValueExprList in_insertColumns, AERelationalExpr in_source)
    {
        // The column list must be non-null, even when empty, so that the source stays at child 2.
        super(in_table, in_insertColumns, in_source);
    }

    /**
     * @return The target table.
     */
    public AETable getTable()
    {
        return (AETable) getChild(0);
    }

    /**
     * @return References to the listed target columns; empty when none are listed.
     */
    public AEValueExprList getInsertColumns()
    {
        return (AEValueExprList) getChild(1);
    }

    /**
     * @return The VALUES table constructor or the query.
     */
    public AERelationalExpr getRelationalExpr()
    {
        return (AERelationalExpr) getChild(2);
    }

    /**
     * @param in_index 0-based position in the inserted rows.
     * @return The target column receiving that position.
     */
    private IColumn getTargetColumn(int in_index)
    {
        // Without a column list, position i maps to table column i; with one, it maps to the i-th
        // listed column. Example: INSERT INTO t (c, a) VALUES (?, ?) types the first parameter as
        // c.
        return (0 == getInsertColumns().getNumChildren()) ?
            getTable().getColumn(in_index) : getInsertColumns().getChild(in_index).getColumn();
    }

    /**
     * Unset parameters in VALUES rows take the type of their target column.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context)
    {
        // Only VALUES rows are handled here; a query source is left as it is.
        if (getRelationalExpr() instanceof AETableConstructor)
        {
            AERelationalExpr values = getRelationalExpr();
            for (int row = 0; row < values.getNumChildren(); row++)
            {
                AEValueExprList rowValues = (AEValueExprList) values.getChild(row);
                for (int i = 0; i < rowValues.getNumChildren(); i++)
                {
                    // Values are matched to targets by position, so the i-th value of every row
                    // takes the same target column's type.
                    AEParameter.infer(rowValues.getChild(i), getTargetColumn(i));
                }
            }
        }
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
