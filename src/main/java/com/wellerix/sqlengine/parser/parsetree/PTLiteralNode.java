package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.sqlengine.parser.type.PTLiteralType;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A literal value.
 */
public class PTLiteralNode extends AbstractPTTerminalNode
{
    /**
     * The type must be kept beside the value, because USINT 1 and CHARSTR '1' both hold the string
     * "1".
     */
    private final PTLiteralType m_type;

    private final String m_value;

    /**
     * @param in_type The kind of literal.
     * @param in_value The decoded value (no quotes, no DATE/TIME/TIMESTAMP keyword).
     */
    public PTLiteralNode(PTLiteralType in_type, String in_value)
    {
        m_type = in_type;
        m_value = in_value;
    }

    /**
     * @return The kind of literal.
     */
    public PTLiteralType getLiteralType()
    {
        return m_type;
    }

    /**
     * @return The decoded value.
     */
    public String getStringValue()
    {
        return m_value;
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public String toString()
    {
        // E.g. the literal 'ab' prints "CHARSTR:ab", without quotes.
        return m_type + ":" + m_value;
    }
}
