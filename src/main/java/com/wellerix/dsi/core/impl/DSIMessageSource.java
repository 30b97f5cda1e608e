package com.wellerix.dsi.core.impl;

import com.wellerix.support.IMessageSource;
import com.wellerix.support.exceptions.ExceptionUtilities;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message source over {@code .properties} bundles, loaded per locale with ResourceBundle. A
 * message formats as {@code [vendor][componentName](code) text}: the vendor part is left out while
 * no vendor is set, the component part while the component is not registered. The code is the
 * native error code of the key. Formatting never throws.
 */
public class DSIMessageSource implements IMessageSource
{
    /** Suffix of the bundle entry that holds a key's native error code. */
    private static final String CODE_SUFFIX = ".code";

    /** Component id to {bundle base name, component name}. */
    private final Map<Integer, String[]> m_components = new ConcurrentHashMap<Integer, String[]>();

    /**
     * Volatile so a vendor set later applies to messages built on any thread.
     */
    private volatile String m_vendorName;

    @Override
    public void registerMessages(String resourceBaseName, int componentId, String componentName)
    {
        // Registering an id again replaces its bundle and name.
        m_components.put(componentId, new String[] { resourceBaseName, componentName });
    }

    @Override
    public void setVendorName(String vendorName)
    {
        m_vendorName = vendorName;
    }

    @Override
    public String loadMessage(Locale locale, int componentId, String key, String... params)
    {
        // A null key is treated as empty, which never matches a bundle entry.
        String keyText = (null == key) ? "" : key;
        try
        {
            ResourceBundle bundle = getBundle(componentId, locale);
            // Without a bundle or a matching entry, the key itself is shown with the params
            // appended.
            String text = (null != bundle && 0 < keyText.length() && bundle.containsKey(keyText))
                ? ExceptionUtilities.formatMessage(bundle.getString(keyText), params)
                : ExceptionUtilities.appendParams(keyText, params);
            StringBuilder out = new StringBuilder();
            String vendor = m_vendorName;
            if (null != vendor && 0 < vendor.length())
            {
                out.append('[').append(vendor).append(']');
            }
            String[] component = m_components.get(componentId);
            if (null != component)
            {
                out.append('[').append(component[1]).append(']');
            }
            // E.g. vendor "V", component "Core", code 12 and text "Bad value" give "[V][Core](12)
            // Bad value".
            out.append('(').append(getCode(bundle, componentId, keyText)).append(") ").append(text);
            return out.toString();
        }
        catch (RuntimeException e)
        {
            // Any runtime failure while formatting yields the bare key with its params, so callers
            // never see an exception here.
            return ExceptionUtilities.appendParams(keyText, params);
        }
    }

    @Override
    public int getNativeErrorCode(Locale locale, int componentId, String key)
    {
        return getCode(getBundle(componentId, locale), componentId, key);
    }

    private static int getCode(ResourceBundle bundle, int componentId, String key)
    {
        try
        {
            if (null != bundle && null != key && bundle.containsKey(key + CODE_SUFFIX))
            {
                // The entry "<key>.code" holds the number; surrounding spaces are allowed.
                return Integer.parseInt(bundle.getString(key + CODE_SUFFIX).trim());
            }
        }
        catch (NumberFormatException e)
        {
            // A malformed code falls back to the component id.
        }
        // Also reached when the bundle or the code entry is missing.
        return componentId;
    }

    /**
     * @return the bundle of the component for the locale, or null when the component is not
     *         registered or its bundle does not exist.
     */
    private ResourceBundle getBundle(int componentId, Locale locale)
    {
        String[] component = m_components.get(componentId);
        if (null == component)
        {
            return null;
        }
        try
        {
            // A null locale falls back to the JVM default; this class's own loader looks up the
            // bundles.
            return ResourceBundle.getBundle(component[0], (null == locale) ? Locale.getDefault() : locale,
                DSIMessageSource.class.getClassLoader());
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }
}
