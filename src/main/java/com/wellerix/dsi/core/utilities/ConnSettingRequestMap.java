package com.wellerix.dsi.core.utilities;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The connection settings requested by the application. Keys are case-insensitive; the iterator
 * returns each key as first set.
 */
public class ConnSettingRequestMap
{
    /**
     * The iterator yields keys in case-insensitive sorted order; a later put with other casing
     * replaces the value but keeps the first spelling. A null key throws.
     */
    private final Map<String, Variant> m_settings = new TreeMap<String, Variant>(String.CASE_INSENSITIVE_ORDER);

    /** Sets a setting, replacing one whose key differs only in case. */
    public void setProperty(String key, Variant value)
    {
        m_settings.put(key, value);
    }

    /** @return the setting, or null when absent. */
    public Variant getProperty(String key)
    {
        return m_settings.get(key);
    }

    /** @return an iterator over the keys. */
    public Iterator<String> getKeysIterator()
    {
        return m_settings.keySet().iterator();
    }
}
