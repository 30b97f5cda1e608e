package com.wellerix.impala.jdbc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.Test;

/**
 * The entry point: which URLs it takes, and that a connection ends in the licence check.
 */
public class DriverTest
{
    @Test
    public void foreignUrlsAreDeclined() throws SQLException
    {
        Driver driver = new Driver();
        assertTrue(driver.acceptsURL("jdbc:impala://localhost:21050"));
        assertFalse(driver.acceptsURL("jdbc:hive2://localhost:21050"));
        assertFalse(driver.acceptsURL(null));
        assertNull(driver.connect("jdbc:hive2://localhost:21050/default", new Properties()));
    }

    @Test
    public void connectionEndsInTheLicenceCheck()
    {
        boolean found = false;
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
}
