package com.wellerix.dsi.dataengine.impl;

import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.dsi.dataengine.utilities.Nullable;
import com.wellerix.dsi.dataengine.utilities.OrderType;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Turns a metadata source into the result of a DatabaseMetaData method.
 */
final class DSIMetadataResultFactory
{
    /**
     * Columns of each catalog function, as java.sql.DatabaseMetaData documents them, parsed once
     * from its layout. A column is NAME[:t][=TAG][#i|@i]: t is the type (i INTEGER, s SMALLINT,
     * b BOOLEAN, l BIGINT, default VARCHAR); TAG the source tag ("=" alone: the tag named like the
     * column, no tag: always NULL); #i filters by the pattern restriction i, @i by the
     * comma-separated list i.
     */
    private static final Map<MetadataSourceID, List<Column>> s_columns =
        new EnumMap<MetadataSourceID, List<Column>>(MetadataSourceID.class);

    /** Sort keys of each catalog function: column names separated by spaces. */
    private static final Map<MetadataSourceID, String> s_sortKeys =
        new EnumMap<MetadataSourceID, String>(MetadataSourceID.class);

    /** Tags whose literal restrictions are passed to the source. */
    private static final EnumSet<MetadataSourceColumnTag> s_nameTags = EnumSet.of(
        MetadataSourceColumnTag.CATALOG_NAME, MetadataSourceColumnTag.SCHEMA_NAME,
        MetadataSourceColumnTag.TABLE_NAME, MetadataSourceColumnTag.COLUMN_NAME);

    /**
     * Runs once at class load. A bad spec, such as an unknown tag name or type letter, fails class
     * initialization.
     */
    static
    {
        layout(MetadataSourceID.TYPE_INFO, "TYPE_NAME=DATA_TYPE_NAME DATA_TYPE:i= PRECISION:i=COLUMN_SIZE "
            + "LITERAL_PREFIX= LITERAL_SUFFIX= CREATE_PARAMS=CREATE_PARAM NULLABLE:s= CASE_SENSITIVE:b= "
            + "SEARCHABLE:s= UNSIGNED_ATTRIBUTE:b= FIXED_PREC_SCALE:b= AUTO_INCREMENT:b=AUTO_UNIQUE "
            + "LOCAL_TYPE_NAME= MINIMUM_SCALE:s= MAXIMUM_SCALE:s= SQL_DATA_TYPE:i= SQL_DATETIME_SUB:i= "
            + "NUM_PREC_RADIX:i=", "DATA_TYPE");
        layout(MetadataSourceID.CATALOG_ONLY, "TABLE_CAT=CATALOG_NAME", "TABLE_CAT");
        // The indexes follow JDBC argument order: restriction 0 is the catalog and restriction 1
        // is the schema pattern.
        layout(MetadataSourceID.CATALOG_SCHEMA_ONLY, "TABLE_SCHEM=SCHEMA_NAME#1 TABLE_CATALOG=CATALOG_NAME#0",
            "TABLE_CATALOG TABLE_SCHEM");
        layout(MetadataSourceID.TABLETYPE_ONLY, "TABLE_TYPE=", "TABLE_TYPE");
        // @3 means restriction 3 is a comma-separated list of types, matched whole and ignoring
        // case.
        layout(MetadataSourceID.TABLES, table("TABLE_TYPE=@3 REMARKS= TYPE_CAT TYPE_SCHEM TYPE_NAME "
            + "SELF_REFERENCING_COL_NAME REF_GENERATION"), "TABLE_TYPE TABLE_CAT TABLE_SCHEM TABLE_NAME");
        // #3 means restriction 3 is the column name pattern. Specs without "=", such as
        // SCOPE_CATALOG, are always NULL.
        layout(MetadataSourceID.COLUMNS, table("COLUMN_NAME=#3 DATA_TYPE:i= TYPE_NAME=DATA_TYPE_NAME "
            + "COLUMN_SIZE:i= BUFFER_LENGTH:i= DECIMAL_DIGITS:i= NUM_PREC_RADIX:i= NULLABLE:i= REMARKS= "
            + "COLUMN_DEF= SQL_DATA_TYPE:i= SQL_DATETIME_SUB:i= CHAR_OCTET_LENGTH:i= ORDINAL_POSITION:i= "
            + "IS_NULLABLE= SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE:s IS_AUTOINCREMENT= "
            + "IS_GENERATEDCOLUMN="), "TABLE_CAT TABLE_SCHEM TABLE_NAME ORDINAL_POSITION");
        layout(MetadataSourceID.TABLE_PRIVILEGES, table("GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE"),
            "TABLE_CAT TABLE_SCHEM TABLE_NAME PRIVILEGE");
        layout(MetadataSourceID.COLUMN_PRIVILEGES, table("COLUMN_NAME=#3 GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE"),
            "COLUMN_NAME PRIVILEGE");
        layout(MetadataSourceID.PRIMARY_KEYS, table("COLUMN_NAME= KEY_SEQ:s PK_NAME"), "COLUMN_NAME");
        layout(MetadataSourceID.FOREIGN_KEYS, "PKTABLE_CAT PKTABLE_SCHEM PKTABLE_NAME PKCOLUMN_NAME FKTABLE_CAT "
            + "FKTABLE_SCHEM FKTABLE_NAME FKCOLUMN_NAME KEY_SEQ:s UPDATE_RULE:s DELETE_RULE:s FK_NAME PK_NAME "
            + "DEFERRABILITY:s", "PKTABLE_CAT PKTABLE_SCHEM PKTABLE_NAME KEY_SEQ");
        layout(MetadataSourceID.STATISTICS, table("NON_UNIQUE:b INDEX_QUALIFIER INDEX_NAME TYPE:s "
            + "ORDINAL_POSITION:s COLUMN_NAME= ASC_OR_DESC CARDINALITY:l PAGES:l FILTER_CONDITION"),
            "NON_UNIQUE TYPE INDEX_NAME ORDINAL_POSITION");
        layout(MetadataSourceID.SPECIAL_COLUMNS, "SCOPE:s COLUMN_NAME= DATA_TYPE:i= TYPE_NAME=DATA_TYPE_NAME "
            + "COLUMN_SIZE:i= BUFFER_LENGTH:i= DECIMAL_DIGITS:s= PSEUDO_COLUMN:s", "SCOPE");
        layout(MetadataSourceID.PROCEDURES, routine("PROCEDURE", "RESERVED1 RESERVED2 RESERVED3 REMARKS= "
            + "PROCEDURE_TYPE:s SPECIFIC_NAME"), "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME SPECIFIC_NAME");
        layout(MetadataSourceID.PROCEDURE_COLUMNS, routine("PROCEDURE", "COLUMN_NAME=#3 COLUMN_TYPE:s DATA_TYPE:i "
            + "TYPE_NAME PRECISION:i LENGTH:i SCALE:s RADIX:s NULLABLE:s REMARKS COLUMN_DEF SQL_DATA_TYPE:i "
            + "SQL_DATETIME_SUB:i CHAR_OCTET_LENGTH:i ORDINAL_POSITION:i IS_NULLABLE SPECIFIC_NAME"),
            "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME SPECIFIC_NAME");
        layout(MetadataSourceID.FUNCTIONS_JDBC4, routine("FUNCTION", "REMARKS FUNCTION_TYPE:s SPECIFIC_NAME"),
            "FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME SPECIFIC_NAME");
        layout(MetadataSourceID.FUNCTION_COLUMNS_JDBC4, routine("FUNCTION", "COLUMN_NAME=#3 COLUMN_TYPE:s "
            + "DATA_TYPE:i TYPE_NAME PRECISION:i LENGTH:i SCALE:s RADIX:s NULLABLE:s REMARKS CHAR_OCTET_LENGTH:i "
            + "ORDINAL_POSITION:i IS_NULLABLE SPECIFIC_NAME"), "FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME SPECIFIC_NAME");
    }

    /**
     * @param in_sourceID The catalog function.
     * @param in_restrictions Its restrictions in JDBC order; may be null.
     * @return The restrictions of the name columns that hold no unescaped wildcard, keyed by tag.
     */
    static Map<MetadataSourceColumnTag, String> makeLiteralRestrictions(MetadataSourceID in_sourceID,
        List<String> in_restrictions)
    {
        // In "MY\_TAB" the underscore is escaped, so it qualifies and is passed on with the
        // backslash intact.
        Map<MetadataSourceColumnTag, String> literals = new HashMap<MetadataSourceColumnTag, String>();
        // in_sourceID must be one that the static block lays out. Any other ID has no entry here.
        for (Column column : s_columns.get(in_sourceID))
        {
            String restriction = column.restriction(in_restrictions);
            // List restrictions, and tags outside s_nameTags such as TABLE_TYPE, are never passed
            // on as literals.
            if (null != restriction && !column.m_isList && s_nameTags.contains(column.m_tag)
                && !hasWildcard(restriction))
            {
                literals.put(column.m_tag, restriction);
            }
        }
        return literals;
    }

    /**
     * Reads every row of a source into the JDBC layout of its catalog function, keeps the rows
     * that match the restrictions, sorts them if asked, and closes the source.
     *
     * @param in_source The source; closed on return.
     * @param in_sourceID The catalog function.
     * @param in_restrictions Its restrictions in JDBC order; may be null.
     * @param in_orderType SORTED for the function's JDBC order.
     * @return The result.
     * @throws ErrorException If the source fails or a value does not fit its column.
     */
    static IResultSet makeResult(IMetadataSource in_source, MetadataSourceID in_sourceID,
        List<String> in_restrictions, OrderType in_orderType) throws ErrorException
    {
        List<Column> columns = s_columns.get(in_sourceID);
        ArrayList<ColumnMetadata> metadata = new ArrayList<ColumnMetadata>();
        Pattern[] patterns = new Pattern[columns.size()];
        for (int i = 0; i < columns.size(); i++)
        {
            Column column = columns.get(i);
            ColumnMetadata columnMetadata = new ColumnMetadata(TypeMetadata.createTypeMetadata(column.m_type));
            columnMetadata.setName(column.m_name);
            columnMetadata.setNullable(Nullable.NULLABLE);
            // VARCHAR columns report a length of 128. Other types take the size of their type with
            // scale 0.
            columnMetadata.setColumnLength(Types.VARCHAR == column.m_type ? 128
                : TypeUtilities.getColumnSize(columnMetadata.getTypeMetadata(), (short) 0));
            metadata.add(columnMetadata);
            String restriction = column.restriction(in_restrictions);
            if (null != restriction)
            {
                // patterns runs parallel to columns. A null entry means the column is not
                // filtered.
                patterns[i] = column.m_isList ? toListPattern(restriction) : toPattern(restriction);
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        DataWrapper data = new DataWrapper();
        try
        {
            while (in_source.moveToNextRow())
            {
                Object[] row = new Object[columns.size()];
                boolean matches = true;
                // Stops at the first mismatch, so the later columns of a dropped row are never
                // fetched.
                for (int i = 0; i < row.length && matches; i++)
                {
                    Column column = columns.get(i);
                    if (null != column.m_tag)
                    {
                        // Pre-null: a source may write nothing for a NULL.
                        data.setNull(column.m_type);
                        // Offset 0 and size -1 fetch the whole value.
                        in_source.getMetadata(column.m_tag, 0, -1, data);
                        row[i] = data.getObject(column.m_type);
                    }
                    // NULL is matched as "", so pattern "%" accepts it and "A%" does not. A
                    // restricted column must hold Strings for this cast.
                    matches = null == patterns[i] || patterns[i].matcher(null == row[i] ? "" : (String) row[i]).matches();
                }
                if (matches)
                {
                    rows.add(row);
                }
            }
        }
        finally
        {
            // The source is closed even if reading fails. In that case the rows read so far are
            // dropped.
            in_source.close();
        }
        // Without SORTED, rows keep the order the source produced.
        if (OrderType.SORTED == in_orderType)
        {
            sort(rows, columns, in_sourceID);
        }
        return new DSIMemoryResultSet(metadata, rows);
    }

    /**
     * Sort key names are resolved to column indexes, and a name that matches no column is skipped.
     * Collections.sort is stable, so rows equal on every key keep source order.
     */
    private static void sort(List<Object[]> in_rows, List<Column> in_columns, MetadataSourceID in_sourceID)
    {
        List<Integer> keys = new ArrayList<Integer>();
        for (String name : s_sortKeys.get(in_sourceID).split(" "))
        {
            for (int i = 0; i < in_columns.size(); i++)
            {
                if (in_columns.get(i).m_name.equals(name))
                {
                    keys.add(i);
                }
            }
        }
        Collections.sort(in_rows, (a, b) -> {
            for (int key : keys)
            {
                // NULL sorts before any value.
                int result = null == a[key] ? (null == b[key] ? 0 : -1)
                    : null == b[key] ? 1 : compare(a[key], b[key]);
                if (0 != result)
                {
                    return result;
                }
            }
            return 0;
        });
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object in_left, Object in_right)
    {
        // Values in one column share the class DataWrapper produced. Strings compare by UTF-16
        // code, so "B" sorts before "a".
        return ((Comparable<Object>) in_left).compareTo(in_right);
    }

    /**
     * A backslash skips the next character, so "A\_B" has no wildcard while "A_B" has one.
     */
    private static boolean hasWildcard(String in_pattern)
    {
        for (int i = 0; i < in_pattern.length(); i++)
        {
            char c = in_pattern.charAt(i);
            if ('\\' == c)
            {
                i++;
            }
            else if ('%' == c || '_' == c)
            {
                return true;
            }
        }
        return false;
    }

    /** A JDBC pattern (%, _, \ escapes) as a case-insensitive regular expression. */
    private static Pattern toPattern(String in_pattern)
    {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < in_pattern.length(); i++)
        {
            char c = in_pattern.charAt(i);
            // A lone trailing backslash falls through to the else branch and is quoted as a
            // literal.
            if ('\\' == c && i + 1 < in_pattern.length())
            {
                regex.append(Pattern.quote(String.valueOf(in_pattern.charAt(++i))));
            }
            else
            {
                // Every literal character is quoted, so characters like "." or "(" match only
                // themselves.
                regex.append('%' == c ? ".*" : '_' == c ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line breaks too. matches() requires the whole value to match.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    /** A comma-separated list of values as a case-insensitive regular expression matching any of them. */
    private static Pattern toListPattern(String in_list)
    {
        StringBuilder regex = new StringBuilder();
        for (String value : in_list.split(","))
        {
            // "TABLE, VIEW" becomes \QTABLE\E|\QVIEW\E. An empty list gives one empty alternative,
            // which accepts only "" or NULL.
            regex.append(0 == regex.length() ? "" : "|").append(Pattern.quote(value.trim()));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static String table(String in_rest)
    {
        // Restrictions 0 to 2 filter the catalog, schema and table name columns.
        return "TABLE_CAT=CATALOG_NAME#0 TABLE_SCHEM=SCHEMA_NAME#1 TABLE_NAME=#2 " + in_rest;
    }

    private static String routine(String in_kind, String in_rest)
    {
        // %1$s repeats the kind, so "PROCEDURE" yields PROCEDURE_CAT, PROCEDURE_SCHEM and
        // PROCEDURE_NAME.
        return String.format("%1$s_CAT=CATALOG_NAME#0 %1$s_SCHEM=SCHEMA_NAME#1 %1$s_NAME#2 %2$s", in_kind, in_rest);
    }

    /**
     * A later call for the same ID replaces both its columns and its sort keys.
     */
    private static void layout(MetadataSourceID in_sourceID, String in_columns, String in_sortKeys)
    {
        List<Column> columns = new ArrayList<Column>();
        for (String spec : in_columns.split(" "))
        {
            columns.add(new Column(spec));
        }
        s_columns.put(in_sourceID, columns);
        s_sortKeys.put(in_sourceID, in_sortKeys);
    }

    /** One column of a layout. */
    private static final class Column
    {
        private final String m_name;

        private int m_type = Types.VARCHAR;

        private MetadataSourceColumnTag m_tag;

        private int m_restriction = -1;

        private boolean m_isList;

        Column(String in_spec)
        {
            // The lookahead keeps each marker, so "COLUMN_NAME=#3" splits into "COLUMN_NAME", "="
            // and "#3".
            String[] parts = in_spec.split("(?=[:=#@])");
            m_name = parts[0];
            for (int i = 1; i < parts.length; i++)
            {
                String value = parts[i].substring(1);
                switch (parts[i].charAt(0))
                {
                    case ':':
                        // "i" maps to 0 (INTEGER) through "l" to 3 (BIGINT). An unknown letter
                        // gives -1 and throws ArrayIndexOutOfBoundsException.
                        m_type = new int[] {Types.INTEGER, Types.SMALLINT, Types.BOOLEAN, Types.BIGINT}["isbl".indexOf(value)];
                        break;
                    case '=':
                        // A bare "=" uses the column's own name, so "DATA_TYPE:i=" takes the tag
                        // DATA_TYPE.
                        m_tag = MetadataSourceColumnTag.valueOf(value.isEmpty() ? m_name : value);
                        break;
                    default:
                        // Both # and @ set the restriction index; only @ marks it as a list.
                        m_isList = '@' == parts[i].charAt(0);
                        m_restriction = Integer.parseInt(value);
                }
            }
        }

        /** The restriction of this column, null if none. */
        String restriction(List<String> in_restrictions)
        {
            // A null list, a list too short, or a null entry all mean no filter.
            return 0 <= m_restriction && null != in_restrictions && m_restriction < in_restrictions.size()
                ? in_restrictions.get(m_restriction) : null;
        }
    }
}
