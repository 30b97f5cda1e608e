package com.wellerix.sqlengine.parser.parsetree;

import java.util.Iterator;

/**
 * Base of the nodes with children.
 */
public abstract class AbstractPTNonterminalNode implements IPTNode
{
    /**
     * @return The children in text order, PTEmptyNode placeholders included; never yields null.
     */
    public abstract Iterator<IPTNode> getChildItr();

    /**
     * Never empty, even with no children; only PTEmptyNode answers true.
     */
    @Override
    public boolean isEmptyNode()
    {
        return false;
    }

    @Override
    public boolean isTerminalNode()
    {
        return false;
    }
}
