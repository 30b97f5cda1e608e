package com.wellerix.support;

import java.util.Locale;

/**
 * Source of localized messages: each component id is bound to a resource bundle whose entries are
 * MessageFormat texts, with an optional {@code KEY.code} entry giving the key's native error code.
 */
public interface IMessageSource
{
    /**
     * Binds a component id to a resource bundle.
     *
     * @param resourceBaseName  base name of the bundle, e.g. "com.wellerix.hivecommon.core.messages".
     * @param componentId       the component id the messages are registered under.
     * @param componentName     the component name shown in formatted messages.
     */
    void registerMessages(String resourceBaseName, int componentId, String componentName);

    /**
     * Sets the vendor name shown in formatted messages.
     */
    void setVendorName(String vendorName);

    /**
     * Returns the localized text of the key, formatted with the given parameters. Never throws: an
     * unknown key formats as the key text followed by its parameters.
     */
    String loadMessage(Locale locale, int componentId, String key, String... params);

    /**
     * Returns the native error code of the key: its {@code KEY.code} entry, else the component id.
     */
    int getNativeErrorCode(Locale locale, int componentId, String key);
}
