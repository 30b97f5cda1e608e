package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.sqlengine.parser.type.PTListType;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A nonterminal holding an ordered list of children (see PTListType).
 */
public class PTListNode extends AbstractPTNonterminalNode
{
    private final PTListType m_type;

    /**
     * Children stay in the order they were added. getChild indexes are 0-based positions in that
     * order.
     */
    private final List<IPTNode> m_children = new ArrayList<IPTNode>();

    /**
     * @param in_type The kind of list.
     */
    public PTListNode(PTListType in_type)
    {
        m_type = in_type;
    }

    /**
     * Appends a child.
     *
     * @param in_child The child, not null.
     */
    public void addChild(IPTNode in_child)
    {
        // The child is stored as given. Unlike PTNonterminalNode.addChild, a null child is not
        // replaced by PTEmptyNode.
        m_children.add(in_child);
    }

    /**
     * @return The kind of list.
     */
    public PTListType getListType()
    {
        return m_type;
    }

    /**
     * @return The number of elements.
     */
    public int numChildren()
    {
        return m_children.size();
    }

    /**
     * @param in_index 0-based index.
     * @return The element.
     */
    public IPTNode getChild(int in_index)
    {
        return m_children.get(in_index);
    }

    @Override
    public Iterator<IPTNode> getChildItr()
    {
        // This is a read-only view, so remove() on the iterator throws
        // UnsupportedOperationException. Adding a child while iterating makes the next step fail
        // fast.
        return Collections.unmodifiableList(m_children).iterator();
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public String toString()
    {
        // E.g. "VALUE_LIST[USINT:1, USINT:2]".
        return m_type + m_children.toString();
    }
}
