package com.wellerix.hivecommon.querytranslation.hql;

import com.wellerix.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.sqlengine.aeprocessor.aetree.value.AEValueExprList;

/**
 * Tells whether a select list can be written as *.
 */
public class SelectListAnalyzer
{
    private final boolean m_canReplaceWithStar;

    /**
     * @param project the projection to analyse.
     */
    public SelectListAnalyzer(AEProject project)
    {
        AERelationalExpr source = project.getOperand();
        AEValueExprList list = project.getProjectionList();
        // A different count rules out * at once.
        boolean star = list.getNumChildren() == source.getColumnCount();
        for (int i = 0; star && i < list.getNumChildren(); i++)
        {
            AEValueExpr item = list.getChild(i);
            // The item must reference the very column object at the same position in the source. A
            // reordered, repeated or renamed column fails, because a rename is not an
            // AEColumnReference.
            star = item instanceof AEColumnReference && item.getColumn() == source.getColumn(i);
        }
        m_canReplaceWithStar = star;
    }

    /**
     * @return true when the list is exactly the source's columns, in order, without renames.
     */
    public boolean canReplaceListWithStar()
    {
        return m_canReplaceWithStar;
    }
}
