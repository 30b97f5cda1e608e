package com.wellerix.hivecommon.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

import standin.StandInServer;

/**
 * Login timeout behind the licence check: a session that opens too slowly fails the client
 * with the login time as socket timeout, and the login-timeout thread reports that, or its own
 * wait running out, as a login timeout.
 */
public class LoginTimeoutTest
{
    @Test
    public void slowLoginIsALoginTimeout() throws Exception
    {
        // The session opens 2000 ms late against a login timeout of 300 ms, so the client's socket
        // read runs out long before the server answers.
        StandInServer server = new StandInServer().openSessionDelay(2000).start();
        ErrorException clientError = null;
        try
        {
            // establishConnection makes the login timeout the socket timeout of the first client.
            ConnectionBehindLicenseCheck.open(server.getPort(), s -> s.m_timeout = 300);
            fail("session opened");
        }
        catch (ErrorException e)
        {
            clientError = e;
        }
        finally
        {
            // Stopped in finally so the server goes down whether open fails as expected or
            // returns.
            server.stop();
        }
        // This connection is never connected; it only maps the exceptions below, so it needs no
        // live session.
        HiveJDBCCommonConnection conn =
            (HiveJDBCCommonConnection) DSIDriverSingleton.getInstance().createEnvironment().createConnection();
        // As the login-timeout thread hands over the failure of establishConnection, and its own timeout.
        for (Exception handedOver : new Exception[] { new ExecutionException(clientError), new TimeoutException() })
        {
            try
            {
                conn.handleException(handedOver);
                fail("returned");
            }
            catch (ErrorException e)
            {
                // A wrapped client failure and a bare TimeoutException must both end in this same
                // state and message key.
                assertEquals(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, e.getDiagState());
                assertEquals(CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(), e.getMessageKeyOrText());
            }
        }
    }
}
