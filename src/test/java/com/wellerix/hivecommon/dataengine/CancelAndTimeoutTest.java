package com.wellerix.hivecommon.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;
import com.wellerix.jdbc.common.JDBCConnection;
import com.wellerix.support.exceptions.ErrorException;

import standin.StandInServer;

/** Query timeout, and cancel through a second connection. */
public class CancelAndTimeoutTest
{
    private static StandInServer s_server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Table t is needed by the SQL-92 statements that cancelGoesThroughConnect prepares.
        s_server = new StandInServer().start().sql("CREATE TABLE t (id INT)");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_server.stop();
    }

    /** A query running past its timeout ends in SQLTimeoutException; without a timeout it runs on. */
    @Test
    public void queryTimeout() throws Exception
    {
        try (JDBCConnection c = ConnectionBehindLicenseCheck.open(s_server.getPort(), s -> s.m_useNativeQuery = true);
            Statement st = c.createStatement())
        {
            // Timeout of 1 s against a query that sleeps 5 s.
            st.setQueryTimeout(1);
            long start = System.currentTimeMillis();
            try
            {
                st.executeQuery("SELECT sleep(5000)");
                fail("no timeout");
            }
            catch (SQLTimeoutException e)
            {
                // A bound of 4000 ms stays below the 5000 ms sleep, so the query was cut short.
                // That leaves 3 s of slack over the 1 s timeout.
                assertTrue(System.currentTimeMillis() - start < 4000);
            }
            // Zero means no timeout, and the statement must run again after a timeout.
            st.setQueryTimeout(0);
            assertTrue(st.executeQuery("SELECT sleep(50)").next());
        }
    }

    /**
     * Cancel from another thread opens a second connection through connect; without a licence file
     * that connection ends in the licence error, reported as a cancellation error caused by it.
     */
    @Test
    public void cancelGoesThroughConnect() throws Exception
    {
        try (JDBCConnection c = ConnectionBehindLicenseCheck.open(s_server.getPort(), s -> s.m_useNativeQuery = true);
            PreparedStatement ps = c.prepareStatement("SELECT sleep(?)"))
        {
            // 1500 ms keeps the query running when cancel comes about 300 ms after start.
            ps.setInt(1, 1500);
            AtomicReference<Object> outcome = new AtomicReference<>();
            Thread query = new Thread(() -> {
                try (ResultSet rs = ps.executeQuery())
                {
                    // Holds true for a row whose first column is true, or the SQLException, so the
                    // check after join sees either outcome.
                    outcome.set(rs.next() && rs.getBoolean(1));
                }
                catch (SQLException e)
                {
                    outcome.set(e);
                }
            });
            query.start();
            // Gives the query thread time to start executing before cancel; this is not
            // guaranteed.
            Thread.sleep(300);
            assertCancelEndsInLicenceError(ps);
            query.join();
            // Polled to its end, the query itself still succeeds.
            assertEquals(true, outcome.get());
        }
        // The executors of the SQL-92 engine (simple query, LIMIT 0 metadata) cancel the same way.
        try (JDBCConnection c = ConnectionBehindLicenseCheck.open(s_server.getPort());
            PreparedStatement simple = c.prepareStatement("SELECT id FROM t WHERE id = ?");
            PreparedStatement limitZero = c.prepareStatement("SELECT COUNT(*) FROM t WHERE id = ?"))
        {
            // These statements are never executed; cancel still has to go through connect and hit
            // the licence error.
            assertCancelEndsInLicenceError(simple);
            assertCancelEndsInLicenceError(limitZero);
        }
    }

    private static void assertCancelEndsInLicenceError(Statement in_statement)
    {
        try
        {
            in_statement.cancel();
            fail("cancel passed the licence check");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("cancel"));
            Throwable cause = e.getCause();
            // Walks to the root cause. The exception must have a cause, or getCause() returns null
            // and this line throws NullPointerException.
            while (null != cause.getCause())
            {
                cause = cause.getCause();
            }
            // The root must be an ErrorException, or the cast throws ClassCastException.
            assertEquals("LICENSE_FILE_LOCATION_ERROR", ((ErrorException) cause).getMessageKeyOrText());
        }
    }
}
