// Stand-in for an Impala server, used for tests and tries; not part of the driver.
package standin;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hive.service.cli.thrift.TBinaryColumn;
import org.apache.hive.service.cli.thrift.TBoolColumn;
import org.apache.hive.service.cli.thrift.TBoolValue;
import org.apache.hive.service.cli.thrift.TByteColumn;
import org.apache.hive.service.cli.thrift.TByteValue;
import org.apache.hive.service.cli.thrift.TCLIServiceConstants;
import org.apache.hive.service.cli.thrift.TColumn;
import org.apache.hive.service.cli.thrift.TColumnDesc;
import org.apache.hive.service.cli.thrift.TColumnValue;
import org.apache.hive.service.cli.thrift.TDoubleColumn;
import org.apache.hive.service.cli.thrift.TDoubleValue;
import org.apache.hive.service.cli.thrift.TI16Column;
import org.apache.hive.service.cli.thrift.TI16Value;
import org.apache.hive.service.cli.thrift.TI32Column;
import org.apache.hive.service.cli.thrift.TI32Value;
import org.apache.hive.service.cli.thrift.TI64Column;
import org.apache.hive.service.cli.thrift.TI64Value;
import org.apache.hive.service.cli.thrift.TPrimitiveTypeEntry;
import org.apache.hive.service.cli.thrift.TRow;
import org.apache.hive.service.cli.thrift.TRowSet;
import org.apache.hive.service.cli.thrift.TStringColumn;
import org.apache.hive.service.cli.thrift.TStringValue;
import org.apache.hive.service.cli.thrift.TTableSchema;
import org.apache.hive.service.cli.thrift.TTypeDesc;
import org.apache.hive.service.cli.thrift.TTypeEntry;
import org.apache.hive.service.cli.thrift.TTypeId;
import org.apache.hive.service.cli.thrift.TTypeQualifierValue;
import org.apache.hive.service.cli.thrift.TTypeQualifiers;

/**
 * A result held in memory (column descriptions and rows of Thrift-ready Java values), paged out as
 * row-based (below protocol V6) or columnar row sets.
 */
final class StandInResult
{
    private static final DateTimeFormatter s_timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final List<TColumnDesc> m_columns = new ArrayList<>();

    private final List<TTypeId> m_types = new ArrayList<>();

    final List<Object[]> m_rows = new ArrayList<>();

    /** A result of string columns with the given names. */
    static StandInResult strings(String... in_names)
    {
        StandInResult r = new StandInResult();
        for (String name : in_names)
        {
            r.column(name, TTypeId.STRING_TYPE, null);
        }
        return r;
    }

    /** Adds one row. */
    StandInResult add(Object... in_row)
    {
        m_rows.add(in_row);
        return this;
    }

    /** Renames the first column. */
    StandInResult rename(String in_name)
    {
        m_columns.get(0).setColumnName(in_name);
        return this;
    }

    /** Reads a whole H2 result, mapping its types as the reported version would. */
    static StandInResult of(ResultSet in_rs, StandInSql in_sql) throws SQLException
    {
        StandInResult r = new StandInResult();
        ResultSetMetaData md = in_rs.getMetaData();
        int count = md.getColumnCount();
        for (int i = 1; i <= count; i++)
        {
            r.column(md.getColumnLabel(i).replace("public.", "").toLowerCase(Locale.ROOT), md, i, in_sql);
        }
        while (in_rs.next())
        {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++)
            {
                row[i] = read(in_rs, i + 1, r.m_types.get(i));
            }
            r.m_rows.add(row);
        }
        return r;
    }

    private void column(String in_name, ResultSetMetaData in_md, int in_column, StandInSql in_sql) throws SQLException
    {
        int prec = in_md.getPrecision(in_column);
        boolean base = null != in_md.getTableName(in_column) && !in_md.getTableName(in_column).isEmpty();
        boolean sized = base && in_sql.atLeast(2, 0) && prec <= 65535;
        Map<String, Integer> qualifiers = new HashMap<>();
        TTypeId type;
        switch (in_md.getColumnType(in_column))
        {
            case Types.BOOLEAN: case Types.BIT: type = TTypeId.BOOLEAN_TYPE; break;
            case Types.TINYINT: type = TTypeId.TINYINT_TYPE; break;
            case Types.SMALLINT: type = TTypeId.SMALLINT_TYPE; break;
            case Types.INTEGER: type = TTypeId.INT_TYPE; break;
            case Types.BIGINT: type = TTypeId.BIGINT_TYPE; break;
            case Types.REAL: type = TTypeId.FLOAT_TYPE; break;
            case Types.FLOAT: case Types.DOUBLE: type = TTypeId.DOUBLE_TYPE; break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                type = in_sql.atLeast(1, 4) && !"DECFLOAT".equals(in_md.getColumnTypeName(in_column))
                        ? TTypeId.DECIMAL_TYPE : TTypeId.DOUBLE_TYPE;
                qualifiers.put(TCLIServiceConstants.PRECISION, Math.min(38, prec));
                qualifiers.put(TCLIServiceConstants.SCALE, Math.min(Math.min(38, prec), in_md.getScale(in_column)));
                break;
            case Types.VARCHAR:
            case Types.CHAR:
                type = !sized ? TTypeId.STRING_TYPE
                        : Types.CHAR == in_md.getColumnType(in_column) ? TTypeId.CHAR_TYPE : TTypeId.VARCHAR_TYPE;
                qualifiers.put(TCLIServiceConstants.CHARACTER_MAXIMUM_LENGTH, prec);
                break;
            case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                type = TTypeId.TIMESTAMP_TYPE;
                break;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                type = TTypeId.BINARY_TYPE;
                break;
            case Types.ARRAY: type = in_sql.atLeast(2, 3) ? TTypeId.ARRAY_TYPE : TTypeId.STRING_TYPE; break;
            case Types.NULL: type = TTypeId.NULL_TYPE; break;
            default: type = TTypeId.STRING_TYPE;
        }
        column(in_name, type, qualifiers);
    }

    private void column(String in_name, TTypeId in_type, Map<String, Integer> in_qualifiers)
    {
        TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry(in_type);
        if (TTypeId.DECIMAL_TYPE == in_type || TTypeId.CHAR_TYPE == in_type || TTypeId.VARCHAR_TYPE == in_type)
        {
            Map<String, TTypeQualifierValue> qualifiers = new HashMap<>();
            in_qualifiers.forEach((k, v) -> qualifiers.put(k, TTypeQualifierValue.i32Value(v)));
            entry.setTypeQualifiers(new TTypeQualifiers(qualifiers));
        }
        List<TTypeEntry> types = new ArrayList<>();
        types.add(TTypeEntry.primitiveEntry(entry));
        m_columns.add(new TColumnDesc(in_name, new TTypeDesc(types), m_columns.size() + 1));
        m_types.add(in_type);
    }

    /** One value read as the Java type that the Thrift member of its column type takes. */
    private static Object read(ResultSet in_rs, int in_column, TTypeId in_type) throws SQLException
    {
        Object v;
        switch (in_type)
        {
            case BOOLEAN_TYPE: v = in_rs.getBoolean(in_column); break;
            case TINYINT_TYPE: v = in_rs.getByte(in_column); break;
            case SMALLINT_TYPE: v = in_rs.getShort(in_column); break;
            case INT_TYPE: v = in_rs.getInt(in_column); break;
            case BIGINT_TYPE: v = in_rs.getLong(in_column); break;
            case FLOAT_TYPE: case DOUBLE_TYPE: v = in_rs.getDouble(in_column); break;
            case DECIMAL_TYPE:
                BigDecimal dec = in_rs.getBigDecimal(in_column);
                v = null == dec ? null : dec.toPlainString();
                break;
            case TIMESTAMP_TYPE:
                Timestamp ts = in_rs.getTimestamp(in_column);
                String nanos = null == ts ? "" : String.format("%09d", ts.getNanos()).replaceAll("0+$", "");
                v = null == ts ? null
                        : s_timestamp.format(ts.toLocalDateTime()) + (nanos.isEmpty() ? "" : "." + nanos);
                break;
            case BINARY_TYPE: v = in_rs.getBytes(in_column); break;
            default: v = in_rs.getString(in_column);
        }
        return in_rs.wasNull() ? null : v;
    }

    /** The column descriptions. */
    TTableSchema schema()
    {
        return new TTableSchema(m_columns);
    }

    /** Rows [in_from, in_from + in_count) as a columnar or row-based row set. */
    TRowSet rowSet(int in_from, int in_count, boolean in_columnar)
    {
        List<Object[]> rows = m_rows.subList(in_from, in_from + in_count);
        TRowSet set = new TRowSet(in_from, new ArrayList<TRow>());
        if (in_columnar)
        {
            set.setColumns(new ArrayList<TColumn>());
            for (int c = 0; c < m_types.size(); c++)
            {
                set.addToColumns(column(m_types.get(c), rows, c));
            }
            return set;
        }
        for (Object[] row : rows)
        {
            List<TColumnValue> values = new ArrayList<>();
            for (int c = 0; c < row.length; c++)
            {
                values.add(value(m_types.get(c), row[c]));
            }
            set.addToRows(new TRow(values));
        }
        return set;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static TColumn column(TTypeId in_type, List<Object[]> in_rows, int in_column)
    {
        byte[] nulls = new byte[(in_rows.size() + 7) / 8];
        List values = new ArrayList();
        Object blank = placeholder(in_type);
        for (int i = 0; i < in_rows.size(); i++)
        {
            Object v = in_rows.get(i)[in_column];
            if (null == v)
            {
                nulls[i / 8] |= 1 << (i % 8);
            }
            v = null == v ? blank : v;
            values.add(v instanceof byte[] ? ByteBuffer.wrap((byte[]) v) : v);
        }
        ByteBuffer nullBits = ByteBuffer.wrap(nulls);
        switch (in_type)
        {
            case BOOLEAN_TYPE: return TColumn.boolVal(new TBoolColumn(values, nullBits));
            case TINYINT_TYPE: return TColumn.byteVal(new TByteColumn(values, nullBits));
            case SMALLINT_TYPE: return TColumn.i16Val(new TI16Column(values, nullBits));
            case INT_TYPE: return TColumn.i32Val(new TI32Column(values, nullBits));
            case BIGINT_TYPE: return TColumn.i64Val(new TI64Column(values, nullBits));
            case FLOAT_TYPE: case DOUBLE_TYPE: return TColumn.doubleVal(new TDoubleColumn(values, nullBits));
            case BINARY_TYPE: return TColumn.binaryVal(new TBinaryColumn(values, nullBits));
            default: return TColumn.stringVal(new TStringColumn(values, nullBits));
        }
    }

    private static Object placeholder(TTypeId in_type)
    {
        switch (in_type)
        {
            case BOOLEAN_TYPE: return false;
            case TINYINT_TYPE: return (byte) 0;
            case SMALLINT_TYPE: return (short) 0;
            case INT_TYPE: return 0;
            case BIGINT_TYPE: return 0L;
            case FLOAT_TYPE: case DOUBLE_TYPE: return 0.0;
            case BINARY_TYPE: return new byte[0];
            default: return "";
        }
    }

    private static TColumnValue value(TTypeId in_type, Object in_v)
    {
        switch (in_type)
        {
            case BOOLEAN_TYPE:
                TBoolValue b = new TBoolValue();
                if (null != in_v) b.setValue((Boolean) in_v);
                return TColumnValue.boolVal(b);
            case TINYINT_TYPE:
                TByteValue y = new TByteValue();
                if (null != in_v) y.setValue((Byte) in_v);
                return TColumnValue.byteVal(y);
            case SMALLINT_TYPE:
                TI16Value s = new TI16Value();
                if (null != in_v) s.setValue((Short) in_v);
                return TColumnValue.i16Val(s);
            case INT_TYPE:
                TI32Value i = new TI32Value();
                if (null != in_v) i.setValue((Integer) in_v);
                return TColumnValue.i32Val(i);
            case BIGINT_TYPE:
                TI64Value l = new TI64Value();
                if (null != in_v) l.setValue((Long) in_v);
                return TColumnValue.i64Val(l);
            case FLOAT_TYPE:
            case DOUBLE_TYPE:
                TDoubleValue d = new TDoubleValue();
                if (null != in_v) d.setValue((Double) in_v);
                return TColumnValue.doubleVal(d);
            default:
                TStringValue t = new TStringValue();
                if (null != in_v)
                {
                    t.setValue(in_v instanceof byte[]
                            ? new String((byte[]) in_v, StandardCharsets.UTF_8) : (String) in_v);
                }
                return TColumnValue.stringVal(t);
        }
    }
}
