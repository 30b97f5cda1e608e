package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.support.exceptions.ErrorException;

/**
 * Placeholder for an absent optional part; one shared instance.
 */
public final class PTEmptyNode extends AbstractPTTerminalNode
{
    private static final PTEmptyNode s_instance = new PTEmptyNode();

    /**
     * The constructor is private, so getInstance is the only instance. Callers can test with == as
     * well as with isEmptyNode().
     */
    private PTEmptyNode()
    {
    }

    /**
     * @return The shared empty node.
     */
    public static PTEmptyNode getInstance()
    {
        return s_instance;
    }

    /**
     * This override is what tells a missing optional part apart from a real terminal.
     */
    @Override
    public boolean isEmptyNode()
    {
        return true;
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "-";
    }
}
