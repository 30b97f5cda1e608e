package com.wellerix.dsi.core.impl;

import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.support.ILogger;
import com.wellerix.support.IMessageSource;
import com.wellerix.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base of drivers: holds the driver-wide message source and the driver properties.
 */
public abstract class DSIDriver
{
    /** Driver property: the driver name (string). */
    public static final int DSI_DRIVER_NAME = 3;
    /** Driver property: the driver version "MM.mm.hh.bbbb" (string). */
    public static final int DSI_DRIVER_VERSION = 5;

    /** The driver-wide message source. */
    protected IMessageSource m_msgSrc;

    /**
     * Guarded by the synchronized accessors.
     */
    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    /**
     * The JVM default at construction; later changes to the default are not seen.
     */
    private final Locale m_locale = Locale.getDefault();

    /**
     * Creates the driver with an empty message source.
     */
    protected DSIDriver()
    {
        // Starts with no components registered; subclasses register theirs, or replace the
        // protected field, before any message is loaded.
        m_msgSrc = new DSIMessageSource();
    }

    /** @return a new environment. */
    public abstract IEnvironment createEnvironment() throws ErrorException;

    /** @return the driver's log. */
    public abstract ILogger getDriverLog();

    /** @return the driver-wide message source. */
    public IMessageSource getMessageSource()
    {
        return m_msgSrc;
    }

    /** @return the driver's default locale. */
    public Locale getLocale()
    {
        return m_locale;
    }

    /** @return the property, or null when unset. */
    public synchronized Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

    /** Sets a driver property. */
    public synchronized void setProperty(int key, Variant value) throws ErrorException
    {
        // A null value is stored, and getProperty then cannot tell it from an unset key.
        m_properties.put(key, value);
    }
}
