package com.wellerix.dsi.core.impl;

import com.wellerix.dsi.core.interfaces.IConnection;
import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.utilities.DSIMessageKey;
import com.wellerix.support.IMessageSource;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.Warning;
import com.wellerix.support.exceptions.ErrorException;

import java.util.Locale;

/**
 * Base of connections: keeps the environment, the connection properties and the warning
 * listener, and reads and verifies connection settings.
 */
public abstract class DSIConnection extends DSIObject implements IConnection
{
    /** Connection property: the term for a schema (string, e.g. "User"). */
    public static final int DSI_CONN_SCHEMA_TERM = 139;
    /** Connection property: the catalog name reported to clients (string). */
    public static final int DSI_CONN_CATALOG_NAME = 22;
    /** Connection property: the identifier quote string (string). */
    public static final int DSI_CONN_IDENTIFIER_QUOTE_CHAR = 58;
    /** Connection property: the server's product name (string). */
    public static final int DSI_CONN_DBMS_NAME = 41;
    /** Connection property: the server's product version (string). */
    public static final int DSI_CONN_DBMS_VERSION = 42;

    private final IEnvironment m_environment;

    /**
     * Taken from the JVM default when the connection is built; later changes to the default do not
     * reach this connection.
     */
    private final Locale m_locale = Locale.getDefault();

    /**
     * @param environment  the environment that creates the connection.
     */
    protected DSIConnection(IEnvironment environment) throws ErrorException
    {
        m_environment = environment;
    }

    @Override
    public Locale getLocale()
    {
        return m_locale;
    }

    /**
     * @return the registered listener; without one, a listener that writes the warnings to the
     *         connection log.
     */
    @Override
    public IWarningListener getWarningListener()
    {
        // The default listener is made on the first call and registered, so later calls return
        // that same instance until another one is registered.
        if (null == getRegisteredWarningListener())
        {
            registerWarningListener(new IWarningListener()
            {
                @Override
                public void postWarning(Warning warning)
                {
                    // Null when the environment is not a DSIEnvironment; the warning is then
                    // logged as its raw key or text, without its parameters.
                    IMessageSource src = getMessageSource();
                    // Formatting uses this connection's locale and the warning's component id, so
                    // the driver must have registered that component for a formatted text.
                    LogUtilities.logWarning((null == src) ? warning.getMessageKeyOrText()
                        : src.loadMessage(getLocale(), warning.getComponentId(),
                            warning.getMessageKeyOrText(), warning.getMessageParams()),
                        getConnectionLog());
                }

                @Override
                public IMessageSource getMessageSource()
                {
                    // Only a DSIEnvironment knows its driver; other environments give no message
                    // source.
                    return (m_environment instanceof DSIEnvironment)
                        ? ((DSIEnvironment) m_environment).getParentDriver().getMessageSource() : null;
                }

                @Override
                public Locale getLocale()
                {
                    return m_locale;
                }
            });
        }
        return getRegisteredWarningListener();
    }

    /**
     * @return the setting, or null when absent.
     */
    protected Variant getOptionalSetting(String key, ConnSettingRequestMap requestMap)
    {
        return requestMap.getProperty(key);
    }

    /**
     * @return the setting.
     * @throws ErrorException when the setting is absent.
     */
    protected Variant getRequiredSetting(String key, ConnSettingRequestMap requestMap) throws ErrorException
    {
        // Keys match regardless of case, as the request map compares them.
        Variant value = requestMap.getProperty(key);
        if (null == value)
        {
            // The missing key is passed as the message parameter.
            throw new ErrorException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.REQUIRED_SETTING_MISSING.name(), key);
        }
        return value;
    }

    /**
     * Records the key as required in the response when the request lacks it.
     */
    protected void verifyRequiredSetting(String key, ConnSettingRequestMap requestMap,
        ConnSettingResponseMap responseMap)
    {
        if (null == requestMap.getProperty(key))
        {
            // True marks the key required. A key present in the request is never recorded,
            // whatever its value.
            responseMap.setProperty(key, true);
        }
    }

    /**
     * Records the key as optional in the response when the request lacks it.
     */
    protected void verifyOptionalSetting(String key, ConnSettingRequestMap requestMap,
        ConnSettingResponseMap responseMap)
    {
        if (null == requestMap.getProperty(key))
        {
            // False marks the key optional; this replaces a required mark that
            // verifyRequiredSetting recorded earlier for the same key.
            responseMap.setProperty(key, false);
        }
    }
}
