package com.wellerix.jdbc.common;

import com.wellerix.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.dsi.dataengine.utilities.ParameterType;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * The parameters of a prepared statement, as its query executor describes them.
 */
public class JDBCParameterMetaData extends JDBCObject implements ParameterMetaData
{
    /**
     * Parameter 1 is element 0. The list is kept as passed in, not copied.
     */
    private final List<ParameterMetadata> m_parameters;

    /**
     * @param in_parameters one entry per parameter marker, in order.
     */
    JDBCParameterMetaData(List<ParameterMetadata> in_parameters)
    {
        m_parameters = in_parameters;
    }

    private ParameterMetadata get(int in_index) throws SQLException
    {
        JDBCUtilities.checkIndex(in_index, m_parameters.size());
        // Indexes are 1-based, as in JDBC; checkIndex runs first so an out-of-range index fails
        // with an SQLException rather than an IndexOutOfBoundsException.
        return m_parameters.get(in_index - 1);
    }

    private TypeMetadata getType(int in_index) throws SQLException
    {
        return get(in_index).getTypeMetadata();
    }

    @Override
    public int getParameterCount()
    {
        return m_parameters.size();
    }

    /**
     * The get call only validates the index; nullability is always reported as unknown.
     */
    @Override
    public int isNullable(int in_index) throws SQLException
    {
        get(in_index);
        return parameterNullableUnknown;
    }

    @Override
    public boolean isSigned(int in_index) throws SQLException
    {
        return getType(in_index).isSigned();
    }

    @Override
    public int getPrecision(int in_index) throws SQLException
    {
        return JDBCUtilities.getPrecision(getType(in_index), 0);
    }

    @Override
    public int getScale(int in_index) throws SQLException
    {
        return getType(in_index).getScale();
    }

    @Override
    public int getParameterType(int in_index) throws SQLException
    {
        return getType(in_index).getType();
    }

    @Override
    public String getParameterTypeName(int in_index) throws SQLException
    {
        return getType(in_index).getTypeName();
    }

    @Override
    public String getParameterClassName(int in_index) throws SQLException
    {
        // The class comes from the declared SQL type through javaClass, not from any value bound
        // at execution.
        return JDBCUtilities.javaClass(getParameterType(in_index)).getName();
    }

    @Override
    public int getParameterMode(int in_index) throws SQLException
    {
        // Only an INPUT parameter maps to parameterModeIn; every other parameter type reports
        // unknown, never out or in/out.
        return (ParameterType.INPUT == get(in_index).getParameterType()) ? parameterModeIn : parameterModeUnknown;
    }
}
