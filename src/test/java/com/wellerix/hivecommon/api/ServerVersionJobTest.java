package com.wellerix.hivecommon.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;
import com.wellerix.impala.core.ImpalaJDBCServerVersion;

import standin.StandInServer;

/**
 * Job 1 behind the licence check: the server version chooses the fetch protocol and is shown as
 * the product version (fetching itself: NativeQueryJobTest); the socket timeout bounds a
 * statement's network wait.
 */
public class ServerVersionJobTest
{
    @Test
    public void versionChoosesRowOrColumnFetching() throws Exception
    {
        check("1.4.3", ImpalaJDBCServerVersion.Im_1_4_3, false);
        // A suffix after '-' stays in the product version and out of the version number.
        assertEquals("2.7.0-build7 2.7", check("2.7.0-build7", ImpalaJDBCServerVersion.Im_2_7_0, true));
    }

    @Test
    public void socketTimeoutEndsAStatementThatWaitsTooLong() throws Exception
    {
        StandInServer server = new StandInServer().start();
        HiveJDBCSettings[] settings = new HiveJDBCSettings[1];
        // The timed-out connection is left unclosed: its stream is out of step with the server.
        Connection c = ConnectionBehindLicenseCheck.open(server.getPort(), s -> settings[0] = s);
        try
        {
            Statement st = c.createStatement();
            // SocketTimeOut applies to every statement's network wait, not only to the login.
            settings[0].m_timeout = 300;
            server.executeDelay(3000);
            try
            {
                st.executeQuery("SELECT 1");
                fail("no socket timeout");
            }
            catch (SQLException e)
            {
                Throwable cause = e;
                while (null != cause && !(cause instanceof SocketTimeoutException))
                {
                    cause = cause.getCause();
                }
                assertTrue(e.toString(), null != cause);
            }
        }
        finally
        {
            server.stop();
        }
    }

    /** @return the product version and its major.minor number, after checking the detected version. */
    private static String check(String in_version, ImpalaJDBCServerVersion in_expected, boolean in_columnar)
        throws Exception
    {
        StandInServer server = new StandInServer().version(in_version).start();
        HiveJDBCSettings[] settings = new HiveJDBCSettings[1];
        try (Connection c = ConnectionBehindLicenseCheck.open(server.getPort(), s -> settings[0] = s))
        {
            assertEquals(in_expected, settings[0].m_serverVersion);
            assertEquals(in_columnar, settings[0].m_platformVersionUtils.supportsV6Protocol(settings[0].m_serverVersion));
            DatabaseMetaData md = c.getMetaData();
            return md.getDatabaseProductVersion() + " " + md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion();
        }
        finally
        {
            server.stop();
        }
    }
}
