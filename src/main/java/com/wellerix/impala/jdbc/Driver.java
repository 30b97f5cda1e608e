package com.wellerix.impala.jdbc;

import com.wellerix.dsi.core.impl.DSIDriver;
import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.impl.DSILogger;
import com.wellerix.dsi.core.interfaces.IConnection;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.utilities.DSIPropertyKey;
import com.wellerix.exceptions.ExceptionConverter;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.core.ImpalaJDBCDriver;
import com.wellerix.jdbc.common.JDBCConnection;
import com.wellerix.jdbc.common.JDBCWarningListener;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC entry point: accepts {@code jdbc:impala:} URLs and opens connections through the one
 * {@link ImpalaJDBCDriver} of the process.
 */
public class Driver implements java.sql.Driver
{
    /**
     * The prefix of the URLs this driver accepts.
     */
    private static final String URL_PREFIX = "jdbc:impala:";

    /**
     * The names under which DriverManager hands over the user name and password.
     */
    private static final String USER = "user";

    private static final String PASSWORD = "password";

    /**
     * Runs when the class is loaded, so loading it (by Class.forName or the service loader) is
     * enough for DriverManager to offer it. A failure here makes the class unusable rather than
     * leaving it half registered.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new Driver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @return true for URLs that start with {@code jdbc:impala:}.
     */
    @Override
    public boolean acceptsURL(String in_url)
    {
        return isImpalaURL(in_url);
    }

    /**
     * Connects with the settings of the URL and the properties (the URL wins).
     *
     * @return the connection, or null when the URL is not for this driver.
     */
    @Override
    public Connection connect(String in_url, Properties in_info) throws SQLException
    {
        if (!isImpalaURL(in_url))
        {
            // The java.sql.Driver contract asks for null, not an error, for a URL of another
            // driver; DriverManager then tries the next driver.
            return null;
        }
        // The URL is parsed before any DSI object exists, so a malformed URL fails with SQLState
        // 08001 and creates nothing.
        ConnSettingRequestMap requestMap = parse(in_url, in_info);
        IConnection connection = null;
        try
        {
            DSIDriver driver = getDSIDriver();
            LogUtilities.logFunctionEntrance(driver.getDriverLog());
            // Logging is set up from this URL's LOG_LEVEL and LOG_PATH settings before the
            // connection is created. Either may be null when not given.
            DSILogger.configure(getString(requestMap, DSIPropertyKey.LOG_LEVEL), getString(requestMap, DSIPropertyKey.LOG_PATH));
            connection = driver.createEnvironment().createConnection();
            // The JDBC connection registers its warning listener before the connection is made.
            JDBCConnection result = new JDBCConnection(connection);
            // Connecting comes after the wrapper exists, so warnings raised while connecting reach
            // its listener.
            connection.connect(requestMap);
            return result;
        }
        catch (ErrorException e)
        {
            // If creating the connection failed, there is no listener yet, so a new one in the
            // default locale is used. Otherwise the connection's own listener supplies the
            // warnings gathered so far, and the half-made connection is closed.
            IWarningListener listener = new JDBCWarningListener(Locale.getDefault());
            if (null != connection)
            {
                listener = connection.getWarningListener();
                connection.close();
            }
            throw ExceptionConverter.getInstance().toSQLException(e, listener);
        }
    }

    /**
     * @return the settings that a connection with this URL and these properties still needs.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String in_url, Properties in_info) throws SQLException
    {
        ConnSettingRequestMap requestMap = parse(in_url, in_info);
        try
        {
            // This connection is never connected. It only reports which settings are still
            // missing, and the finally block closes it even when that fails.
            IConnection connection = getDSIDriver().createEnvironment().createConnection();
            try
            {
                ConnSettingResponseMap responseMap = connection.updateConnectionSettings(requestMap);
                List<DriverPropertyInfo> result = new ArrayList<DriverPropertyInfo>();
                for (Iterator<String> keys = responseMap.getKeysIterator(); keys.hasNext();)
                {
                    // Only the name and the required flag are filled in; the value is always null.
                    DriverPropertyInfo info = new DriverPropertyInfo(keys.next(), null);
                    info.required = responseMap.isRequired(info.name);
                    result.add(info);
                }
                return result.toArray(new DriverPropertyInfo[result.size()]);
            }
            finally
            {
                connection.close();
            }
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, new JDBCWarningListener(Locale.getDefault()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMajorVersion()
    {
        return HiveJDBCCommonDriver.DRIVER_MAJOR_VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMinorVersion()
    {
        return HiveJDBCCommonDriver.DRIVER_MINOR_VERSION;
    }

    /**
     * @return false: the driver does not pass the JDBC compliance tests.
     */
    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    /**
     * Not supported.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("Not supported by the driver.", "0A000");
    }

    private static String getString(ConnSettingRequestMap in_map, String in_key)
    {
        Variant value = in_map.getProperty(in_key);
        return (null == value) ? null : value.getString();
    }

    private static boolean isImpalaURL(String in_url)
    {
        // The match is case-sensitive, so "JDBC:IMPALA:" is not accepted.
        return null != in_url && in_url.startsWith(URL_PREFIX);
    }

    /**
     * @return the DSI driver: the one already in {@link DSIDriverSingleton}, else one created and
     * registered there on first use.
     */
    private static synchronized DSIDriver getDSIDriver() throws ErrorException
    {
        // Synchronized so that concurrent first connections through this method create and
        // register only one driver.
        DSIDriver driver = DSIDriverSingleton.getInstance();
        if (null == driver)
        {
            driver = new ImpalaJDBCDriver();
            DSIDriverSingleton.setInstance(driver);
        }
        return driver;
    }

    /**
     * Parses the URL with the properties into a request map, adding DatabaseType=Impala and
     * HiveServerType=2 when absent. Every value is a string variant.
     */
    private static ConnSettingRequestMap parse(String in_url, Properties in_info) throws SQLException
    {
        // parseSubName adds to this copy, so the caller's Properties stays as it was. A null
        // in_info counts as no properties.
        Properties properties = new Properties();
        if (null != in_info)
        {
            properties.putAll(in_info);
        }
        boolean valid;
        try
        {
            // The && keeps substring from running on a null URL. Only the text after
            // "jdbc:impala:" is parsed.
            valid = isImpalaURL(in_url) && CoreUtils.parseSubName(in_url.substring(URL_PREFIX.length()), properties);
        }
        catch (RuntimeException e)
        {
            // parseSubName throws on a property key that is not a string.
            valid = false;
        }
        if (!valid)
        {
            throw new SQLException("Invalid connection URL: " + in_url, "08001");
        }
        ConnSettingRequestMap requestMap = new ConnSettingRequestMap();
        // stringPropertyNames skips any entry whose key or value is not a String.
        for (String key : properties.stringPropertyNames())
        {
            // DriverManager hands the credentials over as "user" and "password"; they go on as
            // UID and PWD below.
            if (!USER.equals(key) && !PASSWORD.equals(key))
            {
                requestMap.setProperty(key, new Variant(Variant.TYPE_STRING, properties.getProperty(key)));
            }
        }
        // A UID or PWD given in the URL or as a property wins over user and password. For example,
        // UID=a with user=b keeps a. A missing user adds no UID.
        setIfAbsent(requestMap, "UID", properties.getProperty(USER));
        setIfAbsent(requestMap, "PWD", properties.getProperty(PASSWORD));
        // These are defaults only: a DatabaseType or HiveServerType already given is kept.
        setIfAbsent(requestMap, "DatabaseType", "Impala");
        setIfAbsent(requestMap, "HiveServerType", HiveCommonJDBC.HIVE_SERVER2_TYPE_VALUE);
        return requestMap;
    }

    /**
     * Sets the setting to a string value when the value is given and the setting is absent.
     */
    private static void setIfAbsent(ConnSettingRequestMap in_map, String in_key, String in_value)
    {
        if (null != in_value && null == in_map.getProperty(in_key))
        {
            in_map.setProperty(in_key, new Variant(Variant.TYPE_STRING, in_value));
        }
    }
}
