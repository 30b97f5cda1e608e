package com.wellerix.hivecommon.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;
import com.wellerix.impala.core.ImpalaJDBCServerVersion;

import standin.StandInServer;

/**
 * Job 1 behind the licence check: the server version chooses the fetch protocol and is shown as
 * the product version; the socket timeout bounds a statement's network wait.
 */
public class ServerVersionJobTest
{
    @Test
    public void versionChoosesRowOrColumnFetching() throws Exception
    {
        check("1.4.3", ImpalaJDBCServerVersion.Im_1_4_3, false, 1, 4);
        check("2.7.0-build7", ImpalaJDBCServerVersion.Im_2_7_0, true, 2, 7);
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

    private static void check(String in_version, ImpalaJDBCServerVersion in_expected, boolean in_columnar,
        int in_major, int in_minor) throws Exception
    {
        StandInServer server = new StandInServer().version(in_version).start();
        server.sql("CREATE TABLE t (a INT, b VARCHAR(10))", "INSERT INTO t VALUES (1, 'x'), (2, NULL)");
        HiveJDBCSettings[] settings = new HiveJDBCSettings[1];
        try (Connection c = ConnectionBehindLicenseCheck.open(server.getPort(), s -> settings[0] = s);
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery("SELECT a, b FROM t ORDER BY a"))
        {
            assertEquals(in_expected, settings[0].m_serverVersion);
            assertEquals(in_columnar, settings[0].m_platformVersionUtils.supportsV6Protocol(settings[0].m_serverVersion));
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("x", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals(null, rs.getString(2));
            assertFalse(rs.next());
            DatabaseMetaData md = c.getMetaData();
            assertEquals("Impala", md.getDatabaseProductName());
            assertEquals(in_version, md.getDatabaseProductVersion());
            assertEquals(in_major, md.getDatabaseMajorVersion());
            assertEquals(in_minor, md.getDatabaseMinorVersion());
        }
        finally
        {
            server.stop();
        }
    }
}
