package com.wellerix.dsi.core.utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings a connection still needs: each key missing from a request, marked required or
 * optional, in the order recorded.
 */
public class ConnSettingResponseMap
{
    /**
     * Keeps the order of first recording; recording a key again changes its flag but not its
     * place.
     */
    private final Map<String, Boolean> m_settings = new LinkedHashMap<String, Boolean>();

    /** Records a key as required or optional. */
    public void setProperty(String key, boolean required)
    {
        m_settings.put(key, required);
    }

    /** @return an iterator over the recorded keys. */
    public Iterator<String> getKeysIterator()
    {
        return m_settings.keySet().iterator();
    }

    /** @return true when the recorded key is required. */
    public boolean isRequired(String key)
    {
        // False both for optional keys and for keys never recorded.
        return Boolean.TRUE.equals(m_settings.get(key));
    }
}
