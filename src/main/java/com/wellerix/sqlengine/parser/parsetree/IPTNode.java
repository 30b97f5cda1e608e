package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.support.exceptions.ErrorException;

/**
 * A node of the parse tree.
 */
public interface IPTNode
{
    /**
     * Double dispatch to the visitor method of this node's class.
     *
     * @param in_visitor The visitor.
     * @return The visitor's result.
     * @throws ErrorException If the visitor fails.
     */
    <T> T acceptVisitor(IPTVisitor<T> in_visitor) throws ErrorException;

    /**
     * @return True only for PTEmptyNode.
     */
    boolean isEmptyNode();

    /**
     * @return False only for nonterminal (positional and list) nodes.
     */
    boolean isTerminalNode();
}
