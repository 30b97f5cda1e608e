package com.wellerix.hivecommon.querytranslation.hql;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AESort;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AETop;

/**
 * Tells whether an ORDER BY must be written over a subquery: when it sorts by items that are not
 * in the select list, the inner select carries them and an outer select drops them.
 */
public class OrderBySubqueryAnalyzer
{
    private final boolean m_buildSubquery;

    /**
     * @param node an AESort, or an AETop over one.
     */
    public OrderBySubqueryAnalyzer(IAENode node)
    {
        // Only one AETop is unwrapped. Any other node, or a sort whose operand is not a
        // projection, gives false.
        IAENode sortNode = (node instanceof AETop) ? node.getChild(0) : node;
        boolean build = false;
        if (sortNode instanceof AESort)
        {
            AESort sort = (AESort)sortNode;
            // More projected items than sort output columns means the projection carries extra
            // sort keys for the outer select to drop. For example, SELECT a ... ORDER BY b has 2
            // items and 1 column.
            build = sort.getOperand() instanceof AEProject
                    && ((AEProject)sort.getOperand()).getProjectionList().getNumChildren()
                            > sort.getColumnCount();
        }
        m_buildSubquery = build;
    }

    /**
     * @return true when the sort has hidden sort keys.
     */
    public boolean isBuildOrderBySubqueryFromAESort()
    {
        return m_buildSubquery;
    }
}
