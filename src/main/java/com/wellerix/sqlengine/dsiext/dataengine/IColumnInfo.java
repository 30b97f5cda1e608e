package com.wellerix.sqlengine.dsiext.dataengine;

/**
 * Type information of a value taking part in metadata computation (coercion, scalar functions).
 */
public interface IColumnInfo
{
    /** Where the value comes from. */
    enum ColumnType
    {
        /** A table column. */
        COLUMN,
        /** A literal. */
        LITERAL,
        /** A parameter whose type is not known. */
        PARAMETER_UNSET,
        /** A parameter whose type was set. */
        PARAMETER_SET,
        /** A computed expression. */
        EXPRESSION,
        /** The result of a concatenation. */
        CONCATENATION
    }

    /**
     * @return Where the value comes from.
     */
    ColumnType getColumnType();

    /**
     * @return The SQL type code.
     */
    short getType();

    /**
     * @return The length in characters or bytes.
     */
    long getColumnLength();

    /**
     * @return The precision.
     */
    short getPrecision();

    /**
     * @return The scale.
     */
    short getScale();

    /**
     * @return The literal text of a LITERAL, otherwise null.
     */
    String getLiteralString();
}
