package com.wellerix.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The parameter sets of one execution, in batch order.
 */
public class ExecutionContexts
{
    private final ArrayList<ExecutionContext> m_contexts = new ArrayList<ExecutionContext>();

    /**
     * @param in_context A parameter set to append.
     */
    public void addContext(ExecutionContext in_context)
    {
        // Insertion order is batch order, and null is not rejected.
        m_contexts.add(in_context);
    }

    /**
     * @return The parameter sets in order.
     */
    public Iterator<ExecutionContext> contextIterator()
    {
        // The iterator fails on next use if a context is added during iteration.
        return m_contexts.iterator();
    }
}
