package com.wellerix.dsi.core.impl;

import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared part of connections and statements: the numeric properties and the registered warning
 * listener.
 */
abstract class DSIObject
{
    /** The properties; subclasses of this package may fill defaults in their constructors. */
    final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    /**
     * Volatile: a listener registered on one thread is seen by the threads posting warnings.
     */
    private volatile IWarningListener m_warningListener;

    /** @return the property, or null when unset. */
    public synchronized Variant getProperty(int key)
    {
        // Locks this object; writes to the map outside these methods must happen before the object
        // is shared with other threads.
        return m_properties.get(key);
    }

    /** Sets a property. */
    public synchronized void setProperty(int key, Variant value) throws ErrorException
    {
        m_properties.put(key, value);
    }

    /** Registers the listener that receives the warnings. */
    public void registerWarningListener(IWarningListener listener)
    {
        // Replaces any earlier listener; a null clears it, so DSIConnection then creates its
        // default listener again.
        m_warningListener = listener;
    }

    /** @return the registered listener, or null. */
    protected IWarningListener getRegisteredWarningListener()
    {
        return m_warningListener;
    }
}
