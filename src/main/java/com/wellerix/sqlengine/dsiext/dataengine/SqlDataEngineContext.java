package com.wellerix.sqlengine.dsiext.dataengine;

import com.wellerix.sqlengine.aeprocessor.aetree.value.AEParameter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * State of one prepare of a SqlDataEngine; it stays valid for the executors built from it.
 */
public class SqlDataEngineContext
{
    /** SQL type codes of the type names CAST accepts besides the SqlTypes names. */
    private static final Map<String, Integer> s_typeNames = createTypeNames();

    private final SqlDataEngine m_dataEngine;

    private final ICoercionHandler m_coercionHandler;

    /**
     * Handed out as-is by getDynamicParameters; executors built from this prepare read this same
     * list, so its order is the parameter order.
     */
    private final List<AEParameter> m_dynamicParameters = new ArrayList<AEParameter>();

    private IScalarFnMetadataHandler m_scalarFnMetadataHandler;

    /**
     * @param in_dataEngine The engine that prepares; its coercion handler is created here.
     */
    public SqlDataEngineContext(SqlDataEngine in_dataEngine)
    {
        m_dataEngine = in_dataEngine;
        // Called once per context, so every prepare gets its own coercion handler, and the scalar
        // function handler is built over that same instance.
        m_coercionHandler = in_dataEngine.createCoercionHandler();
    }

    /**
     * @return The engine that prepares (it opens the tables).
     */
    public SqlDataEngine getDataEngine()
    {
        return m_dataEngine;
    }

    /**
     * @return The engine's coercion handler.
     */
    public ICoercionHandler getCoercionHandler()
    {
        return m_coercionHandler;
    }

    /**
     * @return The live list of "?" parameters, in text order.
     */
    public List<AEParameter> getDynamicParameters()
    {
        return m_dynamicParameters;
    }

    /**
     * @return The scalar function metadata handler, created on first use over the coercion handler.
     */
    public IScalarFnMetadataHandler getScalarFnMetadataHandler()
    {
        // Created on first use and kept, so repeated calls return the same handler.
        if (null == m_scalarFnMetadataHandler)
        {
            m_scalarFnMetadataHandler = new SqlScalarFnMetadataHandler(m_coercionHandler);
        }
        return m_scalarFnMetadataHandler;
    }

    /**
     * @param in_typeName A type name as written in CAST, e.g. VARCHAR or DOUBLE PRECISION.
     * @return Its SQL type code, or 0 if the name is unknown.
     */
    public int getSqlTypeForTypeName(String in_typeName)
    {
        // Upper-casing with Locale.ENGLISH keeps the lookup independent of the default locale,
        // e.g. "int" still finds INT under a Turkish locale. A null name throws
        // NullPointerException.
        Integer type = s_typeNames.get(in_typeName.toUpperCase(Locale.ENGLISH));
        // An unknown name yields 0 rather than an exception.
        return (null == type) ? 0 : type.intValue();
    }

    private static Map<String, Integer> createTypeNames()
    {
        Map<String, Integer> names = new HashMap<String, Integer>();
        // Entries alternate: a java.sql.Types code, then the names for it. Names must be
        // upper-case with single spaces, the form the lookup uses; e.g. "CHARACTER VARYING" maps
        // to Types.VARCHAR (12).
        Object[] pairs = {
            Types.CHAR, new String[] {"CHAR", "CHARACTER"},
            Types.VARCHAR, new String[] {"VARCHAR", "CHAR VARYING", "CHARACTER VARYING", "STRING"},
            Types.TINYINT, new String[] {"TINYINT"},
            Types.SMALLINT, new String[] {"SMALLINT"},
            Types.INTEGER, new String[] {"INT", "INTEGER"},
            Types.BIGINT, new String[] {"BIGINT"},
            Types.REAL, new String[] {"REAL"},
            Types.FLOAT, new String[] {"FLOAT"},
            Types.DOUBLE, new String[] {"DOUBLE", "DOUBLE PRECISION"},
            Types.DECIMAL, new String[] {"DECIMAL", "DEC"},
            Types.NUMERIC, new String[] {"NUMERIC"},
            Types.BOOLEAN, new String[] {"BOOLEAN"},
            Types.DATE, new String[] {"DATE"},
            Types.TIME, new String[] {"TIME"},
            Types.TIMESTAMP, new String[] {"TIMESTAMP"},
            Types.BINARY, new String[] {"BINARY"},
            Types.VARBINARY, new String[] {"VARBINARY"}};
        // Steps by 2 over the pairs; a name listed twice keeps the code of its later entry.
        for (int i = 0; i < pairs.length; i += 2)
        {
            for (String name : (String[]) pairs[i + 1])
            {
                names.put(name, (Integer) pairs[i]);
            }
        }
        // Read-only because the map is static and shared by every context.
        return Collections.unmodifiableMap(names);
    }
}
