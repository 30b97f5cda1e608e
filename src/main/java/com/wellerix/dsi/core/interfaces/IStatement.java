package com.wellerix.dsi.core.interfaces;

import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.dataengine.impl.DSIDataEngine;
import com.wellerix.support.ILogger;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A statement of a connection.
 */
public interface IStatement
{
    /** @return the connection that created the statement. */
    IConnection getParentConnection();

    /** @return a new data engine that prepares and runs the statement's queries. */
    DSIDataEngine createDataEngine() throws ErrorException;

    /** @return the property, or null when unset. */
    Variant getProperty(int key) throws ErrorException;

    /** Sets a property. */
    void setProperty(int key, Variant value) throws ErrorException;

    /** @return the statement's log. */
    ILogger getLog();

    /** Releases the statement's resources. */
    void close();
}
