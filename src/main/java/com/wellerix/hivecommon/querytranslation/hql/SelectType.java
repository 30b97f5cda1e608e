package com.wellerix.hivecommon.querytranslation.hql;

/**
 * The kind of a select-list entry, which decides how an ORDER BY wrapper refers to it.
 */
public enum SelectType
{
    /** A column reference. */
    NORMAL,
    /** An arithmetic expression. */
    CALCULATE,
    /** A concatenation. */
    CONCAT,
    /** COUNT(*). */
    COUNTSTAR,
    /** A literal, repeated as it is. */
    LITERAL,
    /** A negation, referred to by the server's generated column name. */
    GNEGATE,
    /** A renamed entry or a scalar function. */
    RENAME,
    /** A CASE expression. */
    SEARCH
}
