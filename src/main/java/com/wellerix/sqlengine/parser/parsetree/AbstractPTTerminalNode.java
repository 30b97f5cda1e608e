package com.wellerix.sqlengine.parser.parsetree;

/**
 * Base of the nodes without children.
 */
public abstract class AbstractPTTerminalNode implements IPTNode
{
    /**
     * Leaves are not empty either; only PTEmptyNode answers true here.
     */
    @Override
    public boolean isEmptyNode()
    {
        return false;
    }

    @Override
    public boolean isTerminalNode()
    {
        return true;
    }
}
