package com.wellerix.dsi.dataengine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.dsi.dataengine.utilities.OrderType;
import com.wellerix.support.exceptions.ErrorException;

import org.junit.Test;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class DSIMetadataResultFactoryTest
{
    /** Marks a tag that the source serves by writing nothing. */
    private static final Object NOTHING = new Object();

    /** Serves rows of tag values; throws for tags it does not hold, like the project's sources. */
    private static final class RowSource implements IMetadataSource
    {
        private final List<Map<MetadataSourceColumnTag, Object>> m_rows = new ArrayList<>();
        private int m_row = -1;
        private boolean m_closed;

        RowSource row(Object... tagValues)
        {
            Map<MetadataSourceColumnTag, Object> row = new EnumMap<>(MetadataSourceColumnTag.class);
            for (int i = 0; i < tagValues.length; i += 2)
            {
                row.put((MetadataSourceColumnTag) tagValues[i], tagValues[i + 1]);
            }
            m_rows.add(row);
            return this;
        }

        public void close() { m_closed = true; }
        public void closeCursor() { }
        public boolean hasMoreRows() { return m_row + 1 < m_rows.size(); }
        public boolean moveToNextRow() { return ++m_row < m_rows.size(); }

        public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper out)
            throws ErrorException
        {
            if (!m_rows.get(m_row).containsKey(tag))
            {
                throw new ErrorException(101, "METADATA_COLUMN_NOT_FOUND", tag.name());
            }
            Object value = m_rows.get(m_row).get(tag);
            if (null == value)
            {
                out.setNull(Types.SMALLINT);
            }
            else if (value instanceof Integer)
            {
                out.setSmallInt((Integer) value);
            }
            else if (value instanceof String)
            {
                return DSITypeUtilities.outputVarCharStringData((String) value, out, offset, maxSize);
            }
            return false;
        }
    }

    private static RowSource table(RowSource source, String schema, String table, String type)
    {
        return source.row(MetadataSourceColumnTag.CATALOG_NAME, "Impala", MetadataSourceColumnTag.SCHEMA_NAME, schema,
            MetadataSourceColumnTag.TABLE_NAME, table, MetadataSourceColumnTag.TABLE_TYPE, type,
            MetadataSourceColumnTag.REMARKS, null);
    }

    private static List<List<Object>> read(IResultSet result) throws ErrorException
    {
        List<List<Object>> rows = new ArrayList<>();
        DataWrapper data = new DataWrapper();
        while (result.moveToNextRow())
        {
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < result.getSelectColumns().size(); i++)
            {
                assertFalse(result.getData(i, 0, -1, data));
                row.add(data.getObject());
            }
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void tablesAreFilteredByPatternsAndTypesSortedAndNullFilled() throws Exception
    {
        RowSource source = new RowSource();
        table(source, "s_1", "Tb", "VIEW");
        table(source, "sx1", "ta", "TABLE");
        table(source, "s_1", "tc", "TABLE");
        table(source, "s_1", "ua", "TABLE");
        table(source, "s_1", "td", "OTHER");
        ArrayList<String> restrictions = new ArrayList<>(Arrays.asList("IMPALA", "s\\_1", "t%", "table,VIEW"));

        IResultSet result = DSIMetadataResultFactory.makeResult(source, MetadataSourceID.TABLES, restrictions,
            OrderType.SORTED);

        assertTrue(source.m_closed);
        assertEquals(10, result.getSelectColumns().size());
        assertEquals("REF_GENERATION", result.getSelectColumns().get(9).getName());
        List<List<Object>> rows = read(result);
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("Impala", "s_1", "tc", "TABLE", null, null, null, null, null, null), rows.get(0));
        assertEquals(Arrays.asList("Tb", "VIEW"), rows.get(1).subList(2, 4));

        // Escaped wildcards stay literal in the map, others are left out.
        Map<MetadataSourceColumnTag, String> literals =
            DSIMetadataResultFactory.makeLiteralRestrictions(MetadataSourceID.COLUMNS, restrictions);
        assertEquals("IMPALA", literals.get(MetadataSourceColumnTag.CATALOG_NAME));
        assertEquals("s\\_1", literals.get(MetadataSourceColumnTag.SCHEMA_NAME));
        assertFalse(literals.containsKey(MetadataSourceColumnTag.TABLE_NAME));
        assertEquals("table,VIEW", literals.get(MetadataSourceColumnTag.COLUMN_NAME));
        // For TABLES the fourth restriction is the type list, not a column name.
        assertFalse(DSIMetadataResultFactory.makeLiteralRestrictions(MetadataSourceID.TABLES, restrictions)
            .containsKey(MetadataSourceColumnTag.COLUMN_NAME));
    }

    @Test
    public void valuesAreConvertedToTheJdbcColumnTypes() throws Exception
    {
        // TYPE_INFO: smallint flags become BOOLEAN, DATA_TYPE INTEGER, a smallint NULL stays NULL.
        Object[] common = {MetadataSourceColumnTag.LITERAL_PREFIX, null, MetadataSourceColumnTag.LITERAL_SUFFIX, null,
            MetadataSourceColumnTag.CREATE_PARAM, null, MetadataSourceColumnTag.NULLABLE, 1,
            MetadataSourceColumnTag.SEARCHABLE, 3, MetadataSourceColumnTag.UNSIGNED_ATTRIBUTE, null,
            MetadataSourceColumnTag.FIXED_PREC_SCALE, 0, MetadataSourceColumnTag.AUTO_UNIQUE, null,
            MetadataSourceColumnTag.LOCAL_TYPE_NAME, "X", MetadataSourceColumnTag.MINIMUM_SCALE, null,
            MetadataSourceColumnTag.MAXIMUM_SCALE, null, MetadataSourceColumnTag.SQL_DATA_TYPE, 12,
            MetadataSourceColumnTag.SQL_DATETIME_SUB, null, MetadataSourceColumnTag.NUM_PREC_RADIX, null,
            MetadataSourceColumnTag.COLUMN_SIZE, 510};
        RowSource source = new RowSource();
        for (Object[] type : new Object[][] {{"STRING", 12, 1}, {"BIGINT", -5, 0}})
        {
            List<Object> row = new ArrayList<>(Arrays.asList(common));
            row.addAll(Arrays.asList(MetadataSourceColumnTag.DATA_TYPE_NAME, type[0], MetadataSourceColumnTag.DATA_TYPE,
                type[1], MetadataSourceColumnTag.CASE_SENSITIVE, type[2]));
            source.row(row.toArray());
        }
        IResultSet result = DSIMetadataResultFactory.makeResult(source, MetadataSourceID.TYPE_INFO, new ArrayList<>(),
            OrderType.SORTED);
        assertEquals(Types.BOOLEAN, result.getSelectColumns().get(7).getTypeMetadata().getType());
        List<List<Object>> rows = read(result);
        assertEquals(Arrays.asList("BIGINT", -5L, 510L), rows.get(0).subList(0, 3));
        assertEquals(false, rows.get(0).get(7));
        assertEquals(true, rows.get(1).get(7));
        assertNull(rows.get(1).get(9));
        assertEquals((Integer) 1, rows.get(1).get(6));

        // COLUMNS: a tag written as nothing (IS_GENERATEDCOLUMN) and untagged columns are NULL.
        Object[] column = {MetadataSourceColumnTag.CATALOG_NAME, "Impala", MetadataSourceColumnTag.SCHEMA_NAME, "s",
            MetadataSourceColumnTag.TABLE_NAME, "t", MetadataSourceColumnTag.COLUMN_NAME, "c"};
        source = new RowSource().row(column);
        for (MetadataSourceColumnTag tag : Arrays.asList(MetadataSourceColumnTag.DATA_TYPE,
            MetadataSourceColumnTag.DATA_TYPE_NAME, MetadataSourceColumnTag.COLUMN_SIZE,
            MetadataSourceColumnTag.BUFFER_LENGTH, MetadataSourceColumnTag.DECIMAL_DIGITS,
            MetadataSourceColumnTag.NUM_PREC_RADIX, MetadataSourceColumnTag.NULLABLE, MetadataSourceColumnTag.REMARKS,
            MetadataSourceColumnTag.COLUMN_DEF, MetadataSourceColumnTag.SQL_DATA_TYPE,
            MetadataSourceColumnTag.SQL_DATETIME_SUB, MetadataSourceColumnTag.CHAR_OCTET_LENGTH,
            MetadataSourceColumnTag.ORDINAL_POSITION, MetadataSourceColumnTag.IS_NULLABLE,
            MetadataSourceColumnTag.IS_AUTOINCREMENT))
        {
            source.m_rows.get(0).put(tag, 4);
        }
        source.m_rows.get(0).put(MetadataSourceColumnTag.IS_GENERATEDCOLUMN, NOTHING);
        List<Object> row = read(DSIMetadataResultFactory.makeResult(source, MetadataSourceID.COLUMNS, null,
            OrderType.SORTED)).get(0);
        assertEquals(24, row.size());
        assertEquals("4", row.get(17));
        assertEquals(Arrays.asList(null, null, null, null, "4", null), row.subList(18, 24));

        // Table types come from the fixed source, in JDBC order.
        assertEquals(Arrays.asList(Arrays.asList("TABLE"), Arrays.asList("VIEW")), read(DSIMetadataResultFactory
            .makeResult(new DSITableTypeOnlyMetadataSource(null), MetadataSourceID.TABLETYPE_ONLY, null,
                OrderType.SORTED)));
    }
}
