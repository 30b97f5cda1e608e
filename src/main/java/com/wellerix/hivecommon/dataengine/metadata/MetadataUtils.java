/*
 * Prepares catalog-function metadata for a Hive-style client. It escapes and unescapes the '_' and
 * '%' wildcards with a backslash, gathers column metadata for the platform catalog, and derives
 * buffer sizes and numeric radix from column type metadata. GetColumns reads the schema and table
 * filters through GetRestriction and UnescapeWildCards. It then asks the IHiveClient for columns,
 * either by pushing the filters down or by walking schemas and tables itself. getBufferSize reads
 * lengths and precisions out of the type name text, falling back to the client's string column
 * size or to TypeUtilities. Every member is static, and no method keeps state between calls.
 */
package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetadataUtils {

  public static int CATALOG_PATTERN_IDX = 0;
  public static int SCHEMA_PATTERN_IDX = 1;
  public static int TABLE_PATTERN_IDX = 2;
  public static int COLUMN_PATTERN_IDX = 3;
  /**
   * Characters that act as wildcards in catalog-function patterns, paired with
   * CATALOG_FUNC_ESCAPE_CHAR below as their escape.
   */
  public final static char CATALOG_FUNC_WILDCARD_CHARS[] = { '_', '%' };
  public final static char CATALOG_FUNC_ESCAPE_CHAR = '\\';

  /**
   * Puts escapeChar before each unescaped searchChars character and copies every other character
   * unchanged. An escape already in the input marks the next character as escaped, so that
   * character is not escaped twice: with '\' and {'_','%'}, a_b\_c becomes a\_b\_c. Null or empty
   * input, or a null or empty search set, is returned as is.
   */
  public static String EscapeWildCard(String inSrc,
      char[] searchChars,
      char escapeChar) {
    if ((null == inSrc) || (0 == inSrc.length()) || (null == searchChars) ||
        (0 == searchChars.length))
      return inSrc;

    int srcLen = inSrc.length();

    // True right after an escape character, so the character it guards is copied without another
    // escape; the escape itself is still copied by the append below.
    boolean nextAlreadyEecaped = false;
    String result = "";
    for (int curIdx = 0;srcLen>curIdx;curIdx++) {
      char curChar = inSrc.charAt(curIdx);

      //If Previous char is escape char
      if (nextAlreadyEecaped) {
        nextAlreadyEecaped = false;
      } else if (curChar==escapeChar) {
        nextAlreadyEecaped = true;
      } else {
        for (char searchChar : searchChars) {
          if (curChar==searchChar) {
            result += escapeChar;
            break;
          }
        }
      }
      result +=curChar;
    }
    return result;
  }

  /**
   * Removes the backslash in front of '_' and '%', so a\_b\%c becomes a_b%c; null is returned
   * unchanged. Any other backslash stays in place, and GetColumns checks for it.
   */
  public static String UnescapeWildCards(String escapedPattern) {
    if (null!=escapedPattern) {
      // The Java literal is the regex \\_, which matches one backslash followed by an underscore.
      escapedPattern = escapedPattern.replaceAll("\\\\_", "_");

      // Drop the escape in front of the % wildcard
      escapedPattern = escapedPattern.replaceAll("\\\\%", "%");

      return escapedPattern;
    } else {
      return escapedPattern;
    }
  }

  /**
   * Returns an empty list for any catalog other than settings.m_platformCatalog. With pushdown on,
   * the client's filtered getColumns result is used when non-null; failing that, its filtered
   * getTables result is expanded table by table. Otherwise columns are collected per schema and
   * table further down.
   */
  public static List<HiveCommonColumnMetadata> GetColumns(String catalogName,
      Map<MetadataSourceColumnTag, String> stringInputFilters,
      ArrayList<String> catalogFunctionFilters,
      IHiveClient client,
      HiveJDBCSettings settings) throws ErrorException {

    if (!catalogName.equals(settings.m_platformCatalog)) {
      return new ArrayList<HiveCommonColumnMetadata>();
    } else {
      List<HiveCommonColumnMetadata> columns = null;

      columns = (settings.m_pushdownCatalogFunctionFilters) ?
          client.getColumns(stringInputFilters,
              catalogFunctionFilters) : null;
      if (null != columns) {
        return columns;
      }

      columns = new ArrayList<HiveCommonColumnMetadata>();

      //check if Escape Char is used
      String schemaPattern = GetRestriction(stringInputFilters,
          MetadataSourceColumnTag.SCHEMA_NAME);
      schemaPattern = UnescapeWildCards(schemaPattern);
      String tablePattern = GetRestriction(stringInputFilters,
          MetadataSourceColumnTag.TABLE_NAME);
      tablePattern = UnescapeWildCards(tablePattern);
      //Hive does not support Escape Char
      if ((null!=schemaPattern) &&
          (schemaPattern.contains("\\")) ||
          (null!=tablePattern) &&
              (tablePattern.contains("\\"))) {
        return columns;
      }

      List<HiveCommonTablesMetadataSourceRow> tables = null;
      if (settings.m_pushdownCatalogFunctionFilters) {
        tables = client.getTables(stringInputFilters, catalogFunctionFilters);
        if (null!=tables) {
          for (HiveCommonTablesMetadataSourceRow t : tables) {
            columns.addAll(client.getColumns(t.getSchemaName(), t.getTableName()));
          }
          return columns;
        }
      }

      // Reached when pushdown is off or the filtered client calls returned null. With pushdown and
      // a schema pattern, the pattern goes straight to the client, and without a table pattern
      // every table of that schema is expanded.
      if (settings.m_pushdownCatalogFunctionFilters &&
          (null!=schemaPattern)) {
        if (null == tablePattern) {
          tables = client.getTables(schemaPattern);
          for (HiveCommonTablesMetadataSourceRow t : tables) {
            columns.addAll(client.getColumns(schemaPattern, t.getTableName()));
          }
        } else {
          columns = client.getColumns(schemaPattern, tablePattern);
        }
      } else {
        // The schema pattern, if any, is used as the only schema name; with no schema pattern,
        // every schema the client lists is walked.
        List<String> schemas = new ArrayList<String>();

        if (null!=schemaPattern) {
          schemas.add(schemaPattern);
        } else {
          schemas.addAll(client.getSchemas());
        }

        for (String s : schemas) {
          if (settings.m_pushdownCatalogFunctionFilters &&
              (null != tablePattern)) {
            columns.addAll(client.getColumns(s, tablePattern));
          } else {
            tables = client.getTables(s);
            for (HiveCommonTablesMetadataSourceRow t : tables) {
              columns.addAll(client.getColumns(s, t.getTableName()));
            }
          }
        }
      }
      return columns;
    }
  }

  /**
   * Returns the trimmed filter for curCol. The result is null when the map lacks that key, and an
   * empty string when the map itself is null.
   */
  public static String GetRestriction(Map<MetadataSourceColumnTag, String> metadataFilters,
      MetadataSourceColumnTag curCol) {
    String curFilter = "";
    if (null!=metadataFilters) {
      curFilter = metadataFilters.get(curCol);
    }
    if (null!=curFilter) {
      curFilter = curFilter.trim();
    }
    return curFilter;
  }

  /**
   * Complex and STRING types use the client's string column size, and CHAR and VARCHAR use the
   * length in parentheses or the column length. DECIMAL uses its precision, and any other type
   * uses TypeUtilities.getSizeInBytes of its type code.
   */
  public static int getBufferSize(HiveCommonColumnMetadata column,
      IHiveClient client) {
    TypeMetadata typeMetadata = column.getTypeMetadata();
    //We use String column length for 4 complex type
    if (typeMetadata.getTypeName().contains("ARRAY<") ||
        typeMetadata.getTypeName().contains("STRUCT<") ||
        typeMetadata.getTypeName().contains("MAP<") ||
        typeMetadata.getTypeName().contains("UNIONTYPE<")) {
      return client.getStringColumnSize();
    }
    else if (typeMetadata.getTypeName().contains("CHAR") &&
        (typeMetadata.getType() == Types.CHAR)) {
      if (typeMetadata.getTypeName().contains("(")) {
        String strTypeName = typeMetadata.getTypeName();
        int indexOfLParenthesis = strTypeName.indexOf('(');
        int indexOfRParenthesis = strTypeName.indexOf(')');
        // For CHAR(10), the text between the parentheses, 10, is trimmed, parsed and returned.
        return Integer.parseInt(strTypeName.substring(indexOfLParenthesis + 1,
            indexOfRParenthesis).trim());
      } else {
        return ((int) column.getColumnLength());
      }
    }
    else if (typeMetadata.getTypeName().contains("VARCHAR") &&
        (typeMetadata.getType() == Types.VARCHAR)) {
      if (typeMetadata.getTypeName().contains("(")) {
        String strTypeName = typeMetadata.getTypeName();
        int indexOfLParenthesis = strTypeName.indexOf('(');
        int indexOfRParenthesis = strTypeName.indexOf(')');
        return Integer.parseInt(strTypeName.substring(indexOfLParenthesis + 1,
            indexOfRParenthesis).trim());
      } else {
        return ((int) column.getColumnLength());
      }
    }
    else if (typeMetadata.getTypeName().contains("DECIMAL(")) {
      //If decimal, we should get the precision based on the type name
      String strTypeName = typeMetadata.getTypeName();
      int indexOfLParenthesis = strTypeName.indexOf('(');
      int indexOfComma = strTypeName.indexOf(',');
      // Precision is the text between '(' and the first comma, so DECIMAL(10,2) gives 10.
      return Integer.parseInt(strTypeName.substring(indexOfLParenthesis + 1,
          indexOfComma).trim());
    }
    else if (typeMetadata.getTypeName().contains("STRING")) {
      return client.getStringColumnSize();
    }
    else {
      return TypeUtilities.getSizeInBytes(typeMetadata.getType());
    }
  }

  /**
   * Returns radix 10 for type codes TypeUtilities counts as numbers, and 0 for all others.
   */
  public static short getNumPrecRadix(TypeMetadata typeMetadata) {
    if (TypeUtilities.isNumberType(typeMetadata.getType())) {
      return 10;
    } else {
      return 0;
    }
  }

}
