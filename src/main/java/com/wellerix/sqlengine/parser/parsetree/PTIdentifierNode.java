package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.support.exceptions.ErrorException;

/**
 * An identifier, without quote characters.
 */
public class PTIdentifierNode extends AbstractPTTerminalNode
{
    private final String m_identifier;

    /**
     * @param in_identifier The identifier text.
     */
    public PTIdentifierNode(String in_identifier)
    {
        m_identifier = in_identifier;
    }

    /**
     * @return The identifier text.
     */
    public String getIdentifier()
    {
        return m_identifier;
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    /**
     * Prints the bare text. Quotes were removed before construction, so quoted and unquoted forms
     * of the same spelling print alike.
     */
    @Override
    public String toString()
    {
        return m_identifier;
    }
}
