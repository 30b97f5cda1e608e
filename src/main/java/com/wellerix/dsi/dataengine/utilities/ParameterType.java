package com.wellerix.dsi.dataengine.utilities;

/**
 * Direction of a statement parameter.
 */
public enum ParameterType
{
    /** An input parameter. */
    INPUT
}
