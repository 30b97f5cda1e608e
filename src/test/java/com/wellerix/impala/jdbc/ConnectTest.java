package com.wellerix.impala.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.junit.Test;

import com.wellerix.hivecommon.core.CoreUtils;

/**
 * Up to the licence check: the driver takes only its URLs, the URL and properties reach the
 * connection's settings check, and a connection, with or without a login timeout, ends in the check.
 */
public class ConnectTest
{
    @Test
    public void urlSettingsReachTheConnection() throws SQLException
    {
        Driver driver = new Driver();
        // Only jdbc:impala: URLs are accepted, and a null URL gives false rather than an
        // exception.
        assertTrue(driver.acceptsURL("jdbc:impala://localhost:21050"));
        assertFalse(driver.acceptsURL("jdbc:hive2://localhost:21050"));
        assertFalse(driver.acceptsURL(null));
        // For a URL the driver does not accept, connect returns null, as JDBC requires, so
        // DriverManager can try other drivers.
        assertNull(driver.connect("jdbc:hive2://localhost:21050/default", new Properties()));

        // Host, port and schema come from the URL; DatabaseType and HiveServerType are added.
        Map<String, Boolean> info = propertyInfo("jdbc:impala://localhost:21050/db;AuthMech=3", null);
        assertEquals(Boolean.TRUE, info.get("UID"));
        assertEquals(Boolean.TRUE, info.get("PWD"));
        for (String given : new String[] { "Host", "Port", "ConnSchema", "DatabaseType", "HiveServerType", "AuthMech" })
        {
            // A setting already given by the URL, or added by the driver, is not offered again.
            assertTrue(given, !info.containsKey(given));
        }
        // Optional settings are offered with required set to false.
        assertEquals(Boolean.FALSE, info.get("SocketTimeOut"));

        // User name only, with SSL: no password asked, the store settings offered.
        info = propertyInfo("jdbc:impala://localhost:21050;AuthMech=2;ssl=1", null);
        assertEquals(Boolean.TRUE, info.get("UID"));
        assertTrue(!info.containsKey("PWD"));
        assertEquals(Boolean.FALSE, info.get("SSLTrustStore"));

        // DriverManager's user and password stand for UID and PWD.
        Properties credentials = new Properties();
        credentials.setProperty("user", "u");
        credentials.setProperty("password", "p");
        info = propertyInfo("jdbc:impala://localhost:21050/default;AuthMech=3", credentials);
        assertTrue(!info.containsKey("UID") && !info.containsKey("PWD"));

        // A URL value keeps every '=' after the first.
        Properties parsed = new Properties();
        // Only the part after "jdbc:impala:" is parsed, and a value is split from its name at the
        // first '=' only.
        assertTrue(CoreUtils.parseSubName("//localhost:21050/db;PWD=p=q", parsed));
        assertEquals("p=q", parsed.getProperty("PWD"));

        // A URL setting wins over a property of the same name in another case.
        Properties props = new Properties();
        props.setProperty("AuthMech", "3");
        // Mechanism 0 asks for neither UID nor PWD, so their absence shows the URL's value won
        // over the property's 3.
        info = propertyInfo("jdbc:impala://localhost:21050;authmech=0", props);
        assertTrue(!info.containsKey("PWD") && !info.containsKey("UID"));

        // Malformed URLs are refused as such, not with a runtime exception.
        for (String url : new String[] { "jdbc:impala:localhost:21050", "jdbc:impala://localhost/db",
            "jdbc:impala://localhost:21050;;a=b" })
        {
            // These lack the "//", lack the port, or hold an empty setting. Each must fail to
            // parse and make DriverManager throw the driver's own message.
            assertFalse(url, CoreUtils.parseSubName(url.substring("jdbc:impala:".length()), new Properties()));
            try
            {
                DriverManager.getConnection(url);
                fail(url);
            }
            catch (SQLException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid connection URL"));
            }
        }
    }

    @Test
    public void connectionEndsInTheLicenceCheck()
    {
        boolean found = false;
        // The driver must be registered for ServiceLoader; the loop keeps going past a match.
        for (java.sql.Driver driver : ServiceLoader.load(java.sql.Driver.class))
        {
            found |= driver instanceof Driver;
        }
        assertTrue(found);
        try
        {
            DriverManager.getConnection("jdbc:impala://localhost:21050/default");
            fail("connected without a licence");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("License"));
        }
    }

    /**
     * Bounds the run in case the five-second login timeout does not end the attempt.
     */
    @Test(timeout = 20000)
    public void loginTimeoutStillEndsInTheLicenceCheck() throws Exception
    {
        // The login timeout is global to DriverManager, so finally restores 0 for the other tests.
        DriverManager.setLoginTimeout(5);
        File logs = Files.createTempDirectory("logs").toFile();
        try
        {
            // LogLevel and LogPath in the URL turn on the connection's log, written before the check.
            DriverManager.getConnection("jdbc:impala://localhost:21050/default;AuthMech=3;UID=u;PWD=p;LogLevel=6;LogPath="
                + logs);
            fail("connected without a licence");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("License"));
            // The attempt writes exactly one connection log into the given directory.
            assertEquals(1, logs.list((dir, name) -> name.startsWith("Impala_connection_")).length);
        }
        finally
        {
            DriverManager.setLoginTimeout(0);
        }
    }

    private static Map<String, Boolean> propertyInfo(String in_url, Properties in_props) throws SQLException
    {
        Map<String, Boolean> result = new TreeMap<String, Boolean>();
        for (DriverPropertyInfo info : new Driver().getPropertyInfo(in_url, in_props))
        {
            result.put(info.name, info.required);
        }
        return result;
    }
}
