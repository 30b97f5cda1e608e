package com.wellerix.hivecommon.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.junit.Test;

import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;

import standin.StandInServer;

/** Connection.nativeSQL and the warnings posted while running queries. */
public class NativeSqlAndWarningsTest
{
    /**
     * Holds a block comment, "--" inside single quotes, a block comment inside backticks, a line
     * comment, and two hint comments that start with "+".
     */
    private static final String SQL =
        "SELECT/*a*/1, '--x', `/*y*/` -- z\nFROM t /* +SHUFFLE */ JOIN u -- +NOSHUFFLE";

    /** Comments outside quotes are dropped; hint comments stay for servers from 2.0 on. */
    @Test
    public void nativeSqlDropsCommentsAndKeepsHintsFrom2x() throws Exception
    {
        nativeSql("2.7.0", "SELECT 1, '--x', `/*y*/` \nFROM t /* +SHUFFLE */ JOIN u -- +NOSHUFFLE");
        // Before 2.0 both hints are dropped as well.
        nativeSql("1.4.3", "SELECT 1, '--x', `/*y*/` \nFROM t  JOIN u");
    }

    private static void nativeSql(String in_version, String in_expected) throws Exception
    {
        // Each version needs its own server.
        StandInServer server = new StandInServer().version(in_version).start();
        try (Connection c = ConnectionBehindLicenseCheck.open(server.getPort()))
        {
            assertEquals(in_expected, c.nativeSQL(SQL));
        }
        finally
        {
            server.stop();
        }
    }

    /** A SQL-92 query the engine cannot take runs natively and leaves a warning with loaded text. */
    @Test
    public void fallbackToNativePostsWarning() throws Exception
    {
        StandInServer server = new StandInServer().start();
        try (Connection c = ConnectionBehindLicenseCheck.open(server.getPort());
            Statement st = c.createStatement())
        {
            assertNull(c.getWarnings());
            // The SQL-92 engine does not take this query, so it runs natively.
            try (ResultSet rs = st.executeQuery("SELECT 6 * 7"))
            {
                assertTrue(rs.next());
                assertEquals(42, rs.getInt(1));
            }
            SQLWarning warning = c.getWarnings();
            // 01000 is the standard SQLSTATE for a general warning.
            assertEquals("01000", warning.getSQLState());
            // Both messages, (101) and (102), are in one warning, not two.
            assertTrue(warning.getMessage(), warning.getMessage().contains("](101) The API location"));
            assertTrue(warning.getMessage(), warning.getMessage().contains("(102) Unsupported SQL construct"));
            assertNull(warning.getNextWarning());
            // A second warning is chained after the first.
            st.executeQuery("SELECT 6 * 7").close();
            assertEquals(warning.getMessage(), warning.getNextWarning().getMessage());
            // Two fallbacks give exactly two chained warnings.
            assertNull(warning.getNextWarning().getNextWarning());
            c.clearWarnings();
            assertNull(c.getWarnings());
        }
        finally
        {
            server.stop();
        }
    }
}
