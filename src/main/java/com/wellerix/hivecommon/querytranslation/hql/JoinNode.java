package com.wellerix.hivecommon.querytranslation.hql;

import com.wellerix.sqlengine.aeprocessor.aetree.IAENode;

import java.util.List;

/**
 * A join nested in another join that is written as a projection of its own: the text around the
 * inner join and the predicate columns the outer join refers to.
 */
public class JoinNode
{
    private final IAENode m_parent;
    private final IAENode m_child;
    private final List<JoinColumnNode> m_predicateColumns;
    private final String m_wrapperPrefix;
    private final String m_wrapperSuffix;

    /**
     * @param parent the outer join.
     * @param child the inner join that is wrapped.
     * @param predicateColumns the columns of the outer predicate that come from the inner join.
     * @param wrapperPrefix the text before the inner join.
     * @param wrapperSuffix the text after the inner join.
     */
    public JoinNode(IAENode parent, IAENode child, List<JoinColumnNode> predicateColumns,
            String wrapperPrefix, String wrapperSuffix)
    {
        m_parent = parent;
        m_child = child;
        // The list is stored as passed, not copied, so later changes by the caller show through
        // getPredicateColumns.
        m_predicateColumns = predicateColumns;
        // The inner join's text is written as prefix + inner translation + suffix. Neither string
        // is checked or changed here.
        m_wrapperPrefix = wrapperPrefix;
        m_wrapperSuffix = wrapperSuffix;
    }

    /** @return the columns of the outer predicate that come from the inner join. */
    public List<JoinColumnNode> getPredicateColumns()
    {
        return m_predicateColumns;
    }

    /** @return the inner join. */
    public IAENode getChild()
    {
        return m_child;
    }

    /** @return the outer join. */
    public IAENode getParent()
    {
        return m_parent;
    }

    /** @return the text before the inner join. */
    public String getWrapperPrefix()
    {
        return m_wrapperPrefix;
    }

    /** @return the text after the inner join. */
    public String getWrapperSuffix()
    {
        return m_wrapperSuffix;
    }
}
