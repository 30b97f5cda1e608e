package com.wellerix.jdbc.common;

import com.wellerix.dsi.dataengine.interfaces.IColumn;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * The columns of a result, as the DSI result describes them.
 */
public class JDBCResultSetMetaData extends JDBCObject implements ResultSetMetaData
{
    private final List<? extends IColumn> m_columns;

    /**
     * @param in_columns the result columns, in order.
     */
    JDBCResultSetMetaData(List<? extends IColumn> in_columns)
    {
        m_columns = in_columns;
    }

    /**
     * @return the SQL type of the column, OTHER when unknown.
     */
    static int getType(IColumn in_column)
    {
        TypeMetadata type = in_column.getTypeMetadata();
        // When type metadata is missing, every type-based answer in this class falls back the same
        // way: to OTHER, 0 or false.
        return (null == type) ? Types.OTHER : type.getType();
    }

    private IColumn get(int in_column) throws SQLException
    {
        // The index is checked first, so an out-of-range index is rejected by checkIndex rather
        // than by the list.
        JDBCUtilities.checkIndex(in_column, m_columns.size());
        return m_columns.get(in_column - 1);
    }

    private static String emptyIfNull(String in_value)
    {
        return (null == in_value) ? "" : in_value;
    }

    @Override
    public int getColumnCount()
    {
        return m_columns.size();
    }

    @Override
    public String getColumnName(int in_column) throws SQLException
    {
        return get(in_column).getName();
    }

    @Override
    public String getColumnLabel(int in_column) throws SQLException
    {
        return get(in_column).getLabel();
    }

    @Override
    public int getColumnType(int in_column) throws SQLException
    {
        return getType(get(in_column));
    }

    @Override
    public String getColumnTypeName(int in_column) throws SQLException
    {
        TypeMetadata type = get(in_column).getTypeMetadata();
        // The name "OTHER" matches getType, which reports Types.OTHER in the same case.
        return (null == type) ? "OTHER" : type.getTypeName();
    }

    @Override
    public String getColumnClassName(int in_column) throws SQLException
    {
        return JDBCUtilities.javaClass(getColumnType(in_column)).getName();
    }

    @Override
    public int getPrecision(int in_column) throws SQLException
    {
        IColumn column = get(in_column);
        return (null == column.getTypeMetadata()) ? 0
            : JDBCUtilities.getPrecision(column.getTypeMetadata(), column.getColumnLength());
    }

    @Override
    public int getScale(int in_column) throws SQLException
    {
        TypeMetadata type = get(in_column).getTypeMetadata();
        return (null == type) ? 0 : type.getScale();
    }

    @Override
    public int getColumnDisplaySize(int in_column) throws SQLException
    {
        // The display size is taken to be the precision.
        return getPrecision(in_column);
    }

    @Override
    public boolean isSigned(int in_column) throws SQLException
    {
        TypeMetadata type = get(in_column).getTypeMetadata();
        return null != type && type.isSigned();
    }

    @Override
    public int isNullable(int in_column) throws SQLException
    {
        // This relies on the nullable enum declaring its constants in the order of JDBC's
        // columnNoNulls (0), columnNullable (1) and columnNullableUnknown (2).
        return get(in_column).getNullable().ordinal();
    }

    @Override
    public boolean isCaseSensitive(int in_column) throws SQLException
    {
        TypeMetadata type = get(in_column).getTypeMetadata();
        // Only character types are reported as case-sensitive.
        return null != type && type.isCharacterType();
    }

    @Override
    public String getCatalogName(int in_column) throws SQLException
    {
        // A null name becomes "", the JDBC value for not applicable.
        return emptyIfNull(get(in_column).getCatalogName());
    }

    @Override
    public String getSchemaName(int in_column) throws SQLException
    {
        return emptyIfNull(get(in_column).getSchemaName());
    }

    @Override
    public String getTableName(int in_column) throws SQLException
    {
        return emptyIfNull(get(in_column).getTableName());
    }

    @Override
    public boolean isAutoIncrement(int in_column) throws SQLException
    {
        get(in_column);
        // The lookup is called only to reject an invalid column index; the answer is the same
        // fixed value for every column.
        return false;
    }

    @Override
    public boolean isSearchable(int in_column) throws SQLException
    {
        get(in_column);
        return true;
    }

    @Override
    public boolean isCurrency(int in_column) throws SQLException
    {
        get(in_column);
        return false;
    }

    @Override
    public boolean isReadOnly(int in_column) throws SQLException
    {
        get(in_column);
        return true;
    }

    @Override
    public boolean isWritable(int in_column) throws SQLException
    {
        get(in_column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int in_column) throws SQLException
    {
        get(in_column);
        return false;
    }
}
