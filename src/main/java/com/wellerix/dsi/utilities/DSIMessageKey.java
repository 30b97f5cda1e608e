package com.wellerix.dsi.utilities;

/**
 * Message keys of the DSI layer. They are used with component {@link #COMPONENT_ID} and their
 * texts live in that component's bundle (com/wellerix/hivecommon/core/messages.properties).
 */
public enum DSIMessageKey
{
    /** The operation is not implemented. */
    NOT_IMPLEMENTED,
    /** The required connection setting {0} was not given. */
    REQUIRED_SETTING_MISSING,
    /** The value {0} cannot be converted to {1}. */
    INCORRECT_TYPE,
    /** Numeric value out of range: {0}. */
    NUMERIC_OVERFLOW,
    /** Unknown or unsupported SQL type code: {0}. */
    INVALID_SQL_TYPE,
    /** Cannot convert a value of class {0} to SQL type {1}. */
    INCORRECT_TYPE_CONVERSION,
    /** Invalid column number: {0}. */
    INVALID_COLUMN_NUMBER,
    /** Shares the entry of HiveJDBCMessageKey.METADATA_COLUMN_NOT_FOUND: The {0} cannot be found in results. */
    METADATA_COLUMN_NOT_FOUND;

    /** The component id the DSI keys are used with. */
    public static final int COMPONENT_ID = 101;
}
