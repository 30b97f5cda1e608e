package com.wellerix.sqlengine.parser.parsetree;

import com.wellerix.support.exceptions.ErrorException;

/**
 * Visitor over the parse-tree node classes.
 */
public interface IPTVisitor<T>
{
    /** Visits an omitted procedure argument. */
    T visit(PTDefaultParameterNode in_node) throws ErrorException;

    /** Visits a "?" parameter. */
    T visit(PTDynamicParameterNode in_node) throws ErrorException;

    /** Visits an absent optional part. */
    T visit(PTEmptyNode in_node) throws ErrorException;

    /** Visits a keyword flag. */
    T visit(PTFlagNode in_node) throws ErrorException;

    /** Visits an identifier. */
    T visit(PTIdentifierNode in_node) throws ErrorException;

    /** Visits a list. */
    T visit(PTListNode in_node) throws ErrorException;

    /** Visits a literal. */
    T visit(PTLiteralNode in_node) throws ErrorException;

    /** Visits a positional nonterminal. */
    T visit(PTNonterminalNode in_node) throws ErrorException;
}
