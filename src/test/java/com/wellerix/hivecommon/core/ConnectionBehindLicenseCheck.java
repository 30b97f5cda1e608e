package com.wellerix.hivecommon.core;

import java.lang.reflect.Field;

import com.wellerix.dsi.core.impl.DSIDriver;
import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.BrandingPreferences;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.HiveServerType;
import com.wellerix.hivecommon.KrbAuthType;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.impala.core.ImpalaJDBCDriver;
import com.wellerix.jdbc.common.JDBCConnection;

/**
 * Test helper: a JDBC connection that starts behind the licence check. It takes the driver's own
 * objects, fills the settings as establishConnection does by default for Impala and creates the
 * client with the driver's client factory. The licence check itself is never passed or skipped:
 * a second connection made through connect (the cancel path) still ends in the licence error.
 */
public final class ConnectionBehindLicenseCheck
{
    /** Changes settings before the client is created. */
    public interface SettingsEditor
    {
        /** Edits the settings. */
        void edit(HiveJDBCSettings in_settings) throws Exception;
    }

    private ConnectionBehindLicenseCheck()
    {
    }

    /** Opens a JDBC connection to localhost:in_port past the licence check, with default settings. */
    public static JDBCConnection open(int in_port) throws Exception
    {
        return open(in_port, null);
    }

    /** Opens a JDBC connection to localhost:in_port past the licence check. */
    public static JDBCConnection open(int in_port, SettingsEditor in_editor) throws Exception
    {
        DSIDriver driver = DSIDriverSingleton.getInstance();
        if (null == driver)
        {
            driver = new ImpalaJDBCDriver();
            DSIDriverSingleton.setInstance(driver);
        }
        HiveJDBCCommonConnection conn =
            (HiveJDBCCommonConnection) driver.createEnvironment().createConnection();
        JDBCConnection result = new JDBCConnection(conn);

        HiveJDBCSettings s = new HiveJDBCSettings();
        conn.m_settings = s;
        conn.setImplementationDefaultSettings();
        s.m_connDBType = "Impala";
        s.m_timeout = 0;
        s.m_rowsFetchedPerBlock = 10000;
        s.m_asyncExecPollInterval = HiveCommonJDBC.DEFAULT_ASYNC_EXEC_POLL_INTERVAL;
        s.m_useNativeQuery = false;
        s.m_decimalColumnScale = 10;
        s.m_switchCataANDSchema = BrandingPreferences.defaultCatalogSchemaSwitch;
        s.m_preparedStmtGetMetadataLimitZero = true;
        s.m_lowercaseColumnNameAliase = true;
        s.m_enableSSL = false;
        s.m_pushdownCatalogFunctionFilters = true;
        s.m_stripCatalogName = !s.m_switchCataANDSchema;
        s.m_fetchEndWaitTime = 5;
        s.m_dynamicServerDiscovery = false;
        s.m_host = "localhost";
        s.m_port = in_port;
        s.m_hiveServerType = HiveServerType.HiveServer2;
        s.m_allowAllHostNames = false;
        s.m_authMech = s.m_platformVersionUtils.resolveDefaultAuthMech(s);
        s.m_transportMode = (AuthMech.NOAUTH == s.m_authMech) ? TransportMode.BINARY : TransportMode.SASL;
        s.m_Schema = "default";
        s.m_krbAuthType = KrbAuthType.AUTO_DETECT;
        s.m_useCustomCoercionMap = true;
        conn.setDriverSpecificSettings();
        // Set by the Impala connection after the base setup.
        s.m_optimizedInsert = true;
        s.m_supportTimeOnlyTimestamp = true;
        if (null != in_editor)
        {
            in_editor.edit(s);
        }

        conn.m_hiveClient = ((HiveJDBCCommonDriver) driver).getClientFactory().createClient(
            s, conn.getConnectionLog(), conn.getWarningListener());
        s.m_tableNameColIndex = s.m_platformVersionUtils.getTableNameColIndex(s.m_serverVersion);
        s.m_isTemporaryColIndex = s.m_platformVersionUtils.getIsTemporaryColIndex(s.m_serverVersion);

        ConnSettingRequestMap map = new ConnSettingRequestMap();
        put(map, "Host", s.m_host);
        put(map, "Port", String.valueOf(s.m_port));
        put(map, "DatabaseType", s.m_connDBType);
        put(map, "HiveServerType", "2");
        put(map, "AuthMech", String.valueOf(s.m_authMech.ordinal()));
        put(map, "UID", s.m_username);
        put(map, "PWD", s.m_password);
        put(map, "ConnSchema", s.m_Schema);
        put(map, "UseNativeQuery", s.m_useNativeQuery ? "1" : "0");
        Field requestMap = HiveJDBCCommonConnection.class.getDeclaredField("m_requestMap");
        requestMap.setAccessible(true);
        requestMap.set(conn, map);
        return result;
    }

    private static void put(ConnSettingRequestMap in_map, String in_key, String in_value)
    {
        if (null != in_value)
        {
            in_map.setProperty(in_key, new Variant(Variant.TYPE_STRING, in_value));
        }
    }
}
