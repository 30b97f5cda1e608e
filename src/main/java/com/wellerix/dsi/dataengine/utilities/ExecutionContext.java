package com.wellerix.dsi.dataengine.utilities;

import java.util.ArrayList;

/**
 * One set of parameter values (one row of a batch).
 */
public class ExecutionContext
{
    private final ArrayList<ParameterInputValue> m_inputs;

    /**
     * @param in_inputs The values; index = parameter number - 1.
     */
    public ExecutionContext(ArrayList<ParameterInputValue> in_inputs)
    {
        // The list is kept, not copied, so later changes by the caller show here.
        m_inputs = in_inputs;
    }

    /**
     * @return The values; index = parameter number - 1.
     */
    public ArrayList<ParameterInputValue> getInputs()
    {
        return m_inputs;
    }
}
