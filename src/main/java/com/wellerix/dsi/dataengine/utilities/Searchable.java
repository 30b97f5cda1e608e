package com.wellerix.dsi.dataengine.utilities;

/**
 * Searchability of a type; the ordinal is the JDBC code (typePredNone, typePredChar,
 * typePredBasic, typeSearchable).
 */
public enum Searchable
{
    /** Not usable in a WHERE clause. */
    PREDICATE_NONE,
    /** Usable only with LIKE. */
    PREDICATE_CHAR,
    /** Usable with every operator except LIKE. */
    PREDICATE_BASIC,
    /** Usable with every operator. */
    SEARCHABLE
}
