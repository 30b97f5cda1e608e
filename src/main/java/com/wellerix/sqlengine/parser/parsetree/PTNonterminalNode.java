package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.sqlengine.parser.type.PTNonterminalType;
import com.wellerix.sqlengine.parser.type.PTPositionalType;
import com.wellerix.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A nonterminal whose children sit at named positions (see PTNonterminalType).
 */
public class PTNonterminalNode extends AbstractPTNonterminalNode
{
    private final PTNonterminalType m_type;

    /** Children by position, in the order they were added (text order). */
    private final Map<PTPositionalType, IPTNode> m_children =
        new LinkedHashMap<PTPositionalType, IPTNode>();

    /**
     * @param in_type The kind of node.
     */
    public PTNonterminalNode(PTNonterminalType in_type)
    {
        m_type = in_type;
    }

    /**
     * Sets the child at a position; null becomes PTEmptyNode.
     *
     * @param in_position The position.
     * @param in_child The child.
     * @return This node.
     */
    public PTNonterminalNode addChild(PTPositionalType in_position, IPTNode in_child)
    {
        // Storing PTEmptyNode instead of null lets getChild tell an absent optional part (the
        // empty node) from a position that was never set (null). Setting a position again replaces
        // its child but keeps that position's first place in the order.
        m_children.put(in_position, (null == in_child) ? PTEmptyNode.getInstance() : in_child);
        return this;
    }

    /**
     * @return The kind of node.
     */
    public PTNonterminalType getNonterminalType()
    {
        return m_type;
    }

    /**
     * @param in_position The position.
     * @return The child at the position, or null if this node has no such position.
     */
    public IPTNode getChild(PTPositionalType in_position)
    {
        return m_children.get(in_position);
    }

    /**
     * @return The positions present.
     */
    public Set<PTPositionalType> getAllPositionalTypes()
    {
        // This is a live read-only view, so positions added later appear in it.
        return Collections.unmodifiableSet(m_children.keySet());
    }

    @Override
    public Iterator<IPTNode> getChildItr()
    {
        // Yields children in insertion order, the same order as getAllPositionalTypes.
        return Collections.unmodifiableCollection(m_children.values()).iterator();
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return m_type + m_children.toString();
    }
}
