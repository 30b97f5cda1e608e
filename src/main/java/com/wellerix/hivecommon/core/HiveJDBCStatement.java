package com.wellerix.hivecommon.core;

import com.wellerix.dsi.core.impl.DSIStatement;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.dataengine.impl.DSIDataEngine;
import com.wellerix.hivecommon.dataengine.HiveJDBCDataEngine;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A statement of a connection. Its data engine parses, translates and runs the queries; max rows
 * and query timeout are kept as the base statement's properties.
 */
public class HiveJDBCStatement extends DSIStatement
{
    /**
     * Handed unchanged to every data engine this statement creates.
     */
    private final ConnSettingRequestMap m_requestMap;

    /**
     * @param in_connection the parent connection.
     * @param in_requestMap the connection settings as requested, handed to the data engine.
     */
    public HiveJDBCStatement(HiveJDBCCommonConnection in_connection,
            ConnSettingRequestMap in_requestMap)
    {
        super(in_connection);
        LogUtilities.logFunctionEntrance(getLog(), in_connection);
        m_requestMap = in_requestMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DSIDataEngine createDataEngine() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog());
        // Each call makes a new engine; all of them share the same request map.
        return new HiveJDBCDataEngine(this, m_requestMap);
    }
}
