package com.wellerix.sqlengine.parser.type;

/**
 * Keyword flags held by PTFlagNode.
 */
public enum PTFlagType
{
    /** The "*" of a select list or of COUNT(*). */
    STAR,
    /** Ascending sort order. */
    ASC,
    /** Descending sort order. */
    DESC,
    /** NOT (never produced by the parser; negation is the NOT nonterminal). */
    NOT,
    /** ALL set quantifier or comparison quantifier. */
    ALL,
    /** ANY or SOME comparison quantifier. */
    ANY,
    /** DISTINCT set quantifier. */
    DISTINCT,
    /** DEFAULT in a VALUES row or a SET clause. */
    DEFAULT
}
