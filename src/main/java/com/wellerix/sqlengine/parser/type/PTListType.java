package com.wellerix.sqlengine.parser.type;

/**
 * Kinds of PTListNode.
 */
public enum PTListType
{
    /** One VALUES row: expressions or DEFAULT flags. */
    ROW_VALUE_LIST,
    /** Arguments of COALESCE. */
    COALESCE_LIST,
    /** Arguments of a scalar function. */
    PARAMETER_LIST,
    /** SIMPLE_WHEN_CLAUSE nodes of a simple CASE. */
    SIMPLE_WHEN_CLAUSE_LIST,
    /** SEARCHED_WHEN_CLAUSE nodes of a searched CASE. */
    SEARCHED_WHEN_CLAUSE_LIST,
    /** Identifiers of an INSERT column list or a derived column list. */
    COLUMN_NAME_LIST,
    /** Expressions of an IN list. */
    VALUE_LIST,
    /** The rows (ROW_VALUE_LIST) of VALUES. */
    TABLE_VALUE_LIST,
    /** Select list items: DERIVED_COLUMN, STAR flag or QUALIFIED_ASTERISK. */
    SELECT_LIST,
    /** FROM items: TABLE_REFERENCE or join nodes. */
    TABLE_REFERENCE_LIST,
    /** GROUP BY expressions. */
    GROUP_BY_LIST,
    /** SORT_SPECIFICATION nodes of ORDER BY. */
    SORT_SPECIFICATION_LIST,
    /** SET_CLAUSE nodes of UPDATE. */
    SET_CLAUSE_LIST
}
