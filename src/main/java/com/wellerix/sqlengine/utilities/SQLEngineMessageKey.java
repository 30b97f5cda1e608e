package com.wellerix.sqlengine.utilities;

/**
 * Message keys of the SQL engine (component 102); the texts are in
 * com/wellerix/sqlengine/messages.properties.
 */
public enum SQLEngineMessageKey
{
    /** Invalid argument: {0}. */
    INVALID_ARGUMENT,
    /** The parse tree is not valid for this operation. */
    INVALID_PARSE_TREE,
    /** Feature not implemented: {0}. */
    FEATURE_NOT_IMPLEMENTED,
    /** Invalid scalar function name: {0}. */
    INVALID_SCALAR_FN_NAME,
    /** Invalid number of arguments to scalar function {0}. */
    INVALID_SCALAR_FN_ARGUMENT_COUNT,
    /** Invalid type of argument {1} to scalar function {0}: SQL type {2}. */
    INVALID_SCALAR_FN_ARGUMENT_TYPE,
    /** The second argument to CAST must be a type name. */
    INVALID_SECOND_ARGUMENT_TO_CAST,
    /** The second argument to CONVERT must be an SQL type name. */
    INVALID_SECOND_ARGUMENT_TO_CONVERT,
    /** Table not found: {0}. */
    TABLE_NOT_FOUND,
    /** Column not found: {0}. */
    COLUMN_NOT_FOUND,
    /** Column reference {0} is ambiguous. */
    AMBIGUOUS_COLUMN,
    /** Unsupported SQL construct: {0}. */
    UNSUPPORTED_CONSTRUCT,
    /** Column {0} has a type the SQL engine does not support (native code 12010). */
    UNSUPPORTED_COLUMN_TYPE,
    /** ORDER BY position {0} is not in the select list. */
    INVALID_ORDER_BY_ORDINAL,
    /** Column {0} must appear in the GROUP BY clause or be used in an aggregate function. */
    NON_GROUPED_COLUMN,
    /** An aggregate function is not allowed here. */
    INVALID_AGGREGATE_USE,
    /** The number of columns does not match. */
    COLUMN_COUNT_MISMATCH,
    /** Incompatible types in {0}. */
    INCOMPATIBLE_TYPES,
    /** Syntax error at position {0} near "{1}". */
    SYNTAX_ERROR
}
