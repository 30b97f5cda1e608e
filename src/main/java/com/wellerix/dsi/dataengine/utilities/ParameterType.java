package com.wellerix.dsi.dataengine.utilities;

/**
 * Direction of a statement parameter.
 */
public enum ParameterType
{
    /** An input parameter. */
    INPUT,
    /** An input and output parameter. */
    INPUT_OUTPUT,
    /** An output parameter. */
    OUTPUT,
    /** The return value of a procedure. */
    RETURN_VALUE,
    /** Direction unknown. */
    UNKNOWN
}
