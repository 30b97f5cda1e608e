package com.wellerix.impala.core;

import com.wellerix.dsi.core.impl.DSIEnvironment;
import com.wellerix.dsi.core.interfaces.IConnection;
import com.wellerix.support.exceptions.ErrorException;

/**
 * The environment of the Impala driver; it creates the connections.
 */
public class ImpalaJDBCEnvironment extends DSIEnvironment
{
    /**
     * @param in_driver the parent driver.
     */
    public ImpalaJDBCEnvironment(ImpalaJDBCDriver in_driver)
    {
        super(in_driver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IConnection createConnection() throws ErrorException
    {
        // Each call returns a new connection bound to this environment.
        return new ImpalaJDBCConnection(this);
    }
}
