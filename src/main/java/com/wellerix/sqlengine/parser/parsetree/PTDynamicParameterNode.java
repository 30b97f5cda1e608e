package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.support.exceptions.ErrorException;

/**
 * A "?" parameter marker.
 */
public class PTDynamicParameterNode extends AbstractPTTerminalNode
{
    private final int m_index;

    /**
     * @param in_index 1-based index of the marker in text order.
     */
    public PTDynamicParameterNode(int in_index)
    {
        m_index = in_index;
    }

    /**
     * @return The 1-based index of the marker in text order.
     */
    public int getIndex()
    {
        return m_index;
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    /**
     * Prints "?" plus the index, so the second marker in the text prints "?2".
     */
    @Override
    public String toString()
    {
        return "?" + m_index;
    }
}
