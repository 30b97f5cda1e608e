package com.wellerix.dsi.core.interfaces;

import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import java.util.Locale;

/**
 * A connection to a data source.
 */
public interface IConnection
{
    /** @return the connection's log. */
    ILogger getConnectionLog();

    /** Connects with the requested settings. */
    void connect(ConnSettingRequestMap requestMap) throws ErrorException;

    /** Disconnects from the data source. */
    void disconnect() throws ErrorException;

    /** Releases the connection's resources. */
    void close();

    /** @return a new statement. */
    IStatement createStatement() throws ErrorException;

    /** @return the SQL as the data source would run it. */
    String toNativeSQL(String sql) throws ErrorException;

    /** @return the settings still needed to connect with the requested ones. */
    ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap requestMap) throws ErrorException;

    /** @return the property, or null when unset. */
    Variant getProperty(int key);

    /** @return the warning listener (never null). */
    IWarningListener getWarningListener();

    /** Registers the listener that receives the connection's warnings. */
    void registerWarningListener(IWarningListener listener);

    /** @return the connection's locale. */
    Locale getLocale();
}
