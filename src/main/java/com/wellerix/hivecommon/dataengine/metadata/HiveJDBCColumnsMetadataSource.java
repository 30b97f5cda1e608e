/*
 * Serves the column-metadata result set as a forward-only cursor over a list of column
 * descriptions. The list is loaded once, at construction, from the Hive client's first catalog,
 * filtered by the given literal restrictions and patterns. Callers advance with moveToNextRow,
 * then read one field of the current row at a time through getMetadata, which writes into the
 * supplied DataWrapper. While advancing, the cursor tracks the current schema and table, so the
 * ordinal position restarts at 1 whenever either changes. closeCursor and close only clear the
 * fetch flag; the loaded list and the position are kept.
 */
package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.dataengine.utilities.Nullable;
import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Map;

/**
 * Hive column metadata source
 *
 */
public class HiveJDBCColumnsMetadataSource implements IMetadataSource
{
  /**
   * The constructor of the metadata source.
   *
   * @param in_logger                logger
   * @param in_literalRestrictions   restrictions
   * @param restrictionPatterns      patterns used to filter the columns
   * @param in_HiveClient           HiveClient for retrieving metadata from Hive
   * @param in_settings              settings
   * @throws ErrorException          if the columns could not be retrieved
   */
  public HiveJDBCColumnsMetadataSource(ILogger in_logger,
      Map<MetadataSourceColumnTag, String> in_literalRestrictions, ArrayList<String> restrictionPatterns,
      IHiveClient in_HiveClient, HiveJDBCSettings in_settings) throws ErrorException
  {
    LogUtilities.logFunctionEntrance(in_logger, in_logger);
    m_logger = in_logger;
    m_hiveClient = in_HiveClient;
    m_literalRestrictions = in_literalRestrictions;
    m_restrictionPatterns = restrictionPatterns;
    m_settings = in_settings;
    // Runs last so the client, restrictions, patterns and settings it reads are already assigned;
    // any failure while loading reaches the caller as an ErrorException from this constructor.
    initializeColumn();
  }

  @Override
  public void close()
  {
    LogUtilities.logFunctionEntrance(m_logger);
    try
    {
      // closeCursor only clears a flag; catching its declared ErrorException lets close itself
      // declare no checked exception.
      closeCursor();
    }
    catch (ErrorException e)
    {
      // Do nothing
    }
  }

  @Override
  public void closeCursor() throws ErrorException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // Only the started flag is reset; m_currentIndex and the loaded columns are kept, so a later
    // moveToNextRow continues from the same position rather than from the first row.
    m_hasStartedFetch = false;
  }

  @Override
  public boolean getMetadata(MetadataSourceColumnTag in_tag, long in_bufferOffset,
      long in_maxSize, DataWrapper in_dataWrapper) throws ErrorException
  {
    LogUtilities.logFunctionEntrance(m_logger, in_tag, in_bufferOffset, in_maxSize);
    boolean wasNull;
    // Every case reads the row at m_currentIndex, so moveToNextRow must have returned true first,
    // because at the initial index of -1 ArrayList.get throws IndexOutOfBoundsException. String
    // cases return the null flag reported by outputVarCharStringData; the others report false and
    // write any SQL null as a typed null.
    switch (in_tag)
    {
      case CATALOG_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(
            m_columns.get(m_currentIndex).getCatalogName(),
            in_dataWrapper, in_bufferOffset, in_maxSize);
        break;
      case SCHEMA_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(
            m_columns.get(m_currentIndex).getSchemaName(),
            in_dataWrapper, in_bufferOffset, in_maxSize);
        break;
      case TABLE_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(
            m_columns.get(m_currentIndex).getTableName(),
            in_dataWrapper, in_bufferOffset, in_maxSize);
        break;
      case COLUMN_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(
            m_columns.get(m_currentIndex).getName(),
            in_dataWrapper, in_bufferOffset, in_maxSize);
        break;
      case DATA_TYPE:
        in_dataWrapper.setSmallInt(m_columns.get(m_currentIndex).getTypeMetadata().getType());
        wasNull = false;
        break;
      case DATA_TYPE_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(
            m_columns.get(m_currentIndex).getTypeMetadata().getTypeName(),
            in_dataWrapper, in_bufferOffset, in_maxSize);
        break;
      case COLUMN_SIZE:
        in_dataWrapper.setInteger(m_columns.get(m_currentIndex).getColumnLength());
        wasNull = false;
        break;
      case BUFFER_LENGTH:
        // The buffer length is computed by MetadataUtils from the column and the client;
        // CHAR_OCTET_LENGTH reports the same value for character and binary types.
        in_dataWrapper.setSmallInt(MetadataUtils.getBufferSize(m_columns.get(m_currentIndex), m_hiveClient));
        wasNull = false;
        break;
      case DECIMAL_DIGITS:
        in_dataWrapper.setSmallInt(m_columns.get(m_currentIndex).getTypeMetadata().getScale());
        wasNull = false;
        break;
      case NUM_PREC_RADIX:
        in_dataWrapper.setSmallInt(MetadataUtils.getNumPrecRadix(m_columns.get(m_currentIndex).getTypeMetadata()));
        wasNull = false;
        break;
      case NULLABLE:
        // The enum's ordinal is reported, so the declaration order of Nullable defines the numeric
        // code.
        in_dataWrapper.setSmallInt(m_columns.get(m_currentIndex).getNullable().ordinal());
        wasNull = false;
        break;
      case REMARKS:
        DSITypeUtilities.outputVarCharStringData(m_columns.get(m_currentIndex).getComment(),
            in_dataWrapper, in_bufferOffset, in_maxSize);
        wasNull = false;
        break;
      case COLUMN_DEF:
        // Writes a typed SQL null using the column's own type code instead of a default value;
        // IS_AUTOINCREMENT is handled the same way.
        in_dataWrapper.setNull(m_columns.get(m_currentIndex).getTypeMetadata().getType());
        wasNull = false;
        break;
      case SQL_DATA_TYPE:
        in_dataWrapper.setSmallInt(
            TypeUtilities.getVerboseTypeFromConciseType(m_columns.get(m_currentIndex).getTypeMetadata().getType()));
        wasNull = false;
        break;
      case SQL_DATETIME_SUB:
        short intervalCode = TypeUtilities.getIntervalCodeFromConciseType(
            m_columns.get(m_currentIndex).getTypeMetadata().getType());
        // An interval code of 0 is reported as a SMALLINT null; any other code is written
        // unchanged.
        if (0 == intervalCode)
        {
          in_dataWrapper.setNull(Types.SMALLINT);
        }
        else
        {
          in_dataWrapper.setSmallInt(intervalCode);
        }
        wasNull = false;
        break;
      case CHAR_OCTET_LENGTH:
        // Only character and binary types get an octet length, taken from the buffer size; all
        // other types yield an INTEGER null.
        if (TypeUtilities.isCharacterOrBinaryType(m_columns.get(m_currentIndex).getTypeMetadata().getType()))
        {
          in_dataWrapper.setInteger(MetadataUtils.getBufferSize(m_columns.get(m_currentIndex), m_hiveClient));
        }
        else
        {
          in_dataWrapper.setNull(Types.INTEGER);
        }
        wasNull = false;
        break;
      case ORDINAL_POSITION:
        // m_currentColumn is the 1-based position within the current table, kept by moveToNextRow,
        // not the index into the whole list.
        in_dataWrapper.setInteger(m_currentColumn);
        wasNull = false;
        break;
      case IS_NULLABLE:
        wasNull = DSITypeUtilities.outputVarCharStringData(
            nullableToIsNullable(m_columns.get(m_currentIndex).getNullable()),
            in_dataWrapper, in_bufferOffset, in_maxSize);
        break;
      case USER_DATA_TYPE:
        in_dataWrapper.setSmallInt(0);
        wasNull = false;
        break;
      case IS_AUTOINCREMENT:
        in_dataWrapper.setNull(m_columns.get(m_currentIndex).getTypeMetadata().getType());
        wasNull = false;
        break;
      case IS_GENERATEDCOLUMN:
        // Nothing is written to the wrapper for this column; only the not-null flag is returned.
        wasNull = false;
        break;
      default:
        // Any tag not handled above raises METADATA_COLUMN_NOT_FOUND, with the tag's name as the
        // message argument.
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[] {in_tag.toString()});
    }
    return wasNull;
  }

  @Override
  public boolean hasMoreRows() throws ErrorException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // Looks one position ahead of the cursor. With 3 columns and m_currentIndex at 1, 2 < 3 gives
    // true; at 2 it gives false. Before the first move the index is -1, so any non-empty list
    // reports true.
    return m_currentIndex + 1 < m_columns.size();
  }

  /**
   * Retrieves and initializes the columns.
   *
   * @throws ErrorException
   */
  private void initializeColumn() throws ErrorException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    try
    {
      // The null checks make each load run at most once per instance.
      if (m_schemas == null)
      {
        //Retrieve schema
        m_schemas = m_hiveClient.getSchemas();
      }

      // Only the first catalog returned by the client is searched; if the client returns no
      // catalogs, get(0) throws inside the try and the failure is reported as an initialization
      // error.
      if (m_columns == null)
      {
        //Retrieves column list
        m_columns = new ArrayList<HiveCommonColumnMetadata>();
        //Using the first catalog
        m_columns.addAll(MetadataUtils
            .GetColumns(m_hiveClient.getCatalogs().get(0), m_literalRestrictions, m_restrictionPatterns,
                m_hiveClient, m_settings));
        m_currentColumn = 0;
        // Seeding schema and table from the first row lets the first moveToNextRow treat that row
        // as a continuation, raising m_currentColumn from 0 to 1. With no rows, both stay null and
        // moveToNextRow returns false before comparing them.
        if (m_columns.size() != 0)
        {
          m_currentSchema = m_columns.get(0).getSchemaName();
          m_currentTable = m_columns.get(0).getTableName();
        }
      }
    }
    catch (Exception excp)
    {
      // Any exception, checked or runtime, is wrapped in HIVE_METADATA_INITIALIZATION_ERR, with
      // the original attached as its cause.
      ErrorException error;
      error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(),
          "Metadata Initialization Error");
      error.initCause(excp);
      throw error;
    }
  }

  @Override
  public boolean moveToNextRow()
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // Refuses to advance past the last row; for an empty list size - 1 is -1, so the initial index
    // of -1 already stops here.
    if (m_currentIndex >= m_columns.size() - 1)
    {
      return false;
    }
    else
    {
      m_currentIndex++;
      // Schema and table names are compared ignoring case. For rows s.t.a, s.t.b, s.u.c and S.u.d,
      // the ordinals come out 1, 2, 1, 2: a table change within the same schema restarts at 1, and
      // S matches s.
      if (m_columns.get(m_currentIndex).getSchemaName().equalsIgnoreCase(m_currentSchema))
      {
        if (m_columns.get(m_currentIndex).getTableName().equalsIgnoreCase(m_currentTable))
        {
          m_currentColumn++;
        }
        else
        {
          m_currentTable = m_columns.get(m_currentIndex).getTableName();
          m_currentColumn = 1;
        }
      }
      else
      {
        // A schema change resets both schema and table and restarts at 1, even when the same table
        // name appears under the new schema.
        m_currentSchema = m_columns.get(m_currentIndex).getSchemaName();
        m_currentTable = m_columns.get(m_currentIndex).getTableName();
        m_currentColumn = 1;
      }

      // Marks that at least one row has been fetched since construction or the last closeCursor.
      if (!m_hasStartedFetch)
      {
        m_hasStartedFetch = true;
      }
      return true;
    }
  }

  /**
   * Convert Nullable into String value of IS_NULLABLE for metadata
   *
   * @param in_n nullable
   * @return IS_NULLABLE string value
   */
  private String nullableToIsNullable(Nullable in_n)
  {
    // Maps NULLABLE to "YES" and NO_NULLS to "NO"; any other value, including null, yields the
    // empty string.
    if (in_n == Nullable.NULLABLE)
    {
      return "YES";
    }
    else if (in_n == Nullable.NO_NULLS)
    {
      return "NO";
    }
    return "";
  }

  /**
   * Boolean flag indicates that the beginning retrieval of data has started
   */
  private boolean m_hasStartedFetch = false;

  /**
   * Cursor index over the columns
   */
  private int m_currentIndex = -1;

  /**
   * Current column relative to the current table
   */
  private int m_currentColumn = 0;
  /**
   * Schema of the current column
   */
  private String m_currentSchema;

  /**
   * Table of the current column
   */
  private String m_currentTable;

  /**
   * Logger for the class
   */
  private ILogger m_logger;

  /**
   * HiveClient to get a metadata from Hive.
   */
  private final IHiveClient m_hiveClient;

  /**
   * Map of metadata restrictions.
   */
  private Map<MetadataSourceColumnTag, String> m_literalRestrictions = null;

  /**
   * ArrayList of metadata restrictions.
   */
  private ArrayList<String> m_restrictionPatterns = null;

  /**
   * ArrayList of all columns retrieved using this metadata source.
   */
  private ArrayList<HiveCommonColumnMetadata> m_columns;

  /**
   * Preloaded list of schemas, to reuse when aquiring columns.
   */
  private ArrayList<String> m_schemas = null;

  /**
   * The driver settings.
   */
  private HiveJDBCSettings m_settings;

}
