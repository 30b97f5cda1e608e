package com.wellerix.hivecommon.api;

import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Creates the client of a connection.
 */
public interface IHiveClientFactory
{
    /**
     * Opens a transport and a session as the settings say.
     *
     * @param settings the connection settings.
     * @param log the connection's logger.
     * @param warningListener the listener for warnings.
     * @return the client.
     * @throws ErrorException if the connection fails.
     */
    IHiveClient createClient(HiveJDBCSettings settings, ILogger log,
            IWarningListener warningListener) throws ErrorException;
}
