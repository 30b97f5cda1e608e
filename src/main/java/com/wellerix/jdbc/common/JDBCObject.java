package com.wellerix.jdbc.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Wrapper;

/**
 * Base of the JDBC objects: the {@link Wrapper} methods and the error for unsupported features.
 */
public abstract class JDBCObject implements Wrapper
{
    /**
     * @return the error thrown by every method that the driver does not support.
     */
    protected static SQLFeatureNotSupportedException unsupported()
    {
        // SQLState 0A000 is the standard class for an unsupported feature, so callers can tell
        // this apart from a runtime failure.
        return new SQLFeatureNotSupportedException("Not supported by the driver.", "0A000");
    }

    /**
     * @return the fetch size hint, checked.
     */
    protected static int checkFetchSize(int in_rows) throws SQLException
    {
        // Zero is accepted and returned as is; only a negative hint is an error.
        if (0 > in_rows)
        {
            throw JDBCUtilities.error("HY024", "The fetch size must not be negative.");
        }
        return in_rows;
    }

    /**
     * Accepts only the forward direction.
     */
    protected static void checkFetchDirection(int in_direction) throws SQLException
    {
        // Every other direction, including a valid JDBC constant, reports unsupported rather than
        // an invalid argument.
        if (ResultSet.FETCH_FORWARD != in_direction)
        {
            throw unsupported();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T unwrap(Class<T> in_iface) throws SQLException
    {
        // This object wraps nothing, so unwrap succeeds only for a type this object itself is.
        if (in_iface.isInstance(this))
        {
            return in_iface.cast(this);
        }
        throw JDBCUtilities.error("HY000", "Not a wrapper for " + in_iface.getName() + ".");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapperFor(Class<?> in_iface)
    {
        return in_iface.isInstance(this);
    }
}
