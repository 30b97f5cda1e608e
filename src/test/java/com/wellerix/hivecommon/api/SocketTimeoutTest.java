package com.wellerix.hivecommon.api;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;

import standin.StandInServer;

/**
 * Behind the licence check: the socket timeout bounds a statement's network wait (the server
 * version's choice of fetch protocol: NativeQueryTest; the product version: JDBCDatabaseMetaDataTest).
 */
public class SocketTimeoutTest
{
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
}
