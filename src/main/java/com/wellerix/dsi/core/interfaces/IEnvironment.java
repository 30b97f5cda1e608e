package com.wellerix.dsi.core.interfaces;

import com.wellerix.support.exceptions.ErrorException;

/**
 * An environment: the factory of connections.
 */
public interface IEnvironment
{
    /**
     * @return a new connection.
     */
    IConnection createConnection() throws ErrorException;
}
