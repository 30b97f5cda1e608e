package com.wellerix.sqlengine.aeprocessor.aetree.relation;

import com.wellerix.sqlengine.aeprocessor.aetree.AESortSpec;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.support.exceptions.ErrorException;

import java.util.List;

/**
 * ORDER BY over a project; children [project]. Sort keys not in the select list are extra
 * projection items after the visible ones.
 */
public class AESort extends AEUnaryRelationalExpr
{
    private final List<AESortSpec> m_sortSpecs;

    private final int m_columnCount;

    /**
     * @param in_operand The sorted project.
     * @param in_sortSpecs The keys, as projection list positions.
     * @param in_columnCount The number of visible select-list items.
     */
    public AESort(AEProject in_operand, List<AESortSpec> in_sortSpecs, int in_columnCount)
    {
        // Takes an AEProject specifically, because hidden sort keys are appended to it as extra
        // projection items.
        super(in_operand);
        m_sortSpecs = in_sortSpecs;
        // Smaller than the project's item count when hidden keys were appended. The extra items
        // stay in the project but are left out of getColumnCount.
        m_columnCount = in_columnCount;
    }

    /**
     * @return The sort keys.
     */
    public List<AESortSpec> getSortSpecs()
    {
        return m_sortSpecs;
    }

    /**
     * @return The number of visible columns, without the hidden sort keys.
     */
    @Override
    public int getColumnCount()
    {
        return m_columnCount;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }
}
