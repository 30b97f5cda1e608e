package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.sqlengine.parser.type.PTFlagType;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A keyword flag such as DISTINCT, DESC or "*".
 */
public class PTFlagNode extends AbstractPTTerminalNode
{
    private final PTFlagType m_type;

    /**
     * @param in_type The flag.
     */
    public PTFlagNode(PTFlagType in_type)
    {
        m_type = in_type;
    }

    /**
     * @return The flag.
     */
    public PTFlagType getFlagType()
    {
        return m_type;
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    /**
     * Prints "#" plus the enum name, e.g. "#DESC". PTFlagType does not override toString.
     */
    @Override
    public String toString()
    {
        return "#" + m_type;
    }
}
