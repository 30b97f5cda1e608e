package com.wellerix.sqlengine.parser;

import com.wellerix.dsi.core.interfaces.IConnection;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Parser limits taken from a connection. No connection property of this driver carries a parser
 * limit, so the checker imposes none.
 */
public class DefaultLimitChecker
{
    /**
     * Creates a checker without limits.
     */
    public DefaultLimitChecker()
    {
    }

    /**
     * Reads the parser limits of a connection; the driver's connections define none.
     *
     * @param in_connection The connection.
     * @throws ErrorException If a property cannot be read.
     */
    public void initLimitCheckValues(IConnection in_connection) throws ErrorException
    {
    }
}
