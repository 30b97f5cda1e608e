package com.wellerix.sqlengine.parser.type;

/**
 * Kinds of literal, shared by the parse tree and the AE tree.
 */
public enum PTLiteralType
{
    /** Unsigned integer, e.g. 123. */
    USINT,
    /** Integer with a sign written directly before it; the value keeps a '-' but no '+'. */
    SINT,
    /** Exact number with a decimal point, e.g. 1.5. */
    DECIMAL,
    /** Approximate number with an exponent, e.g. 1.5E3. */
    APPROXNUM,
    /** Character string; the value has no quotes. */
    CHARSTR,
    /** The NULL keyword. */
    NULL,
    /** DATE 'd' or {d 'd'}; the value is the bare date. */
    DATE,
    /** TIME 't' or {t 't'}; the value is the bare time. */
    TIME,
    /** TIMESTAMP 'ts' or {ts 'ts'}; the value is the bare timestamp. */
    TIMESTAMP,
    /** Target type name of CAST or CONVERT. */
    DATATYPE
}
