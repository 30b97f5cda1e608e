/*
 * Serves the type-info result set from a fixed in-memory list of data types, built once in the
 * constructor. Eight base types are always present. Further types are appended only when the
 * settings' platform version utilities report that the configured server version supports them,
 * and list order is the row order. moveToNextRow walks the list from index 0, and getMetadata
 * reads one field of the current entry into a DataWrapper, deriving radix, scale and null cases
 * from the entry's SQL type code. closeCursor rewinds the cursor, so the next move starts again at
 * the first type.
 */
package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.interfaces.IMetadataSource;
import com.wellerix.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.dataengine.utilities.Nullable;
import com.wellerix.dsi.dataengine.utilities.Searchable;
import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Type Info Metadata Source
 */
public class HiveJDBCTypeInfoMetadataSource implements IMetadataSource
{
  /**
   * The constructor of the metadata source.
   *
   * @param in_logger   Logger
   * @param in_settings Settings
   */
  public HiveJDBCTypeInfoMetadataSource(ILogger in_logger, HiveJDBCSettings in_settings)
  {
    LogUtilities.logFunctionEntrance(in_logger, in_logger);
    // m_settings must be assigned before initializeDataTypes, which reads the server version and
    // platform utilities from it; the list itself already exists because field initializers run
    // before the constructor body.
    m_settings = in_settings;
    m_logger = in_logger;
    initializeDataTypes();
  }

  @Override
  public void close()
  {
    LogUtilities.logFunctionEntrance(m_logger);
    try
    {
      // closeCursor only clears the fetching flag; catching its declared ErrorException lets close
      // declare no checked exception.
      closeCursor();
    }
    catch (ErrorException ignored)
    {
      // Do nothing
    }
  }

  @Override
  public void closeCursor() throws ErrorException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // Clearing the flag makes the next moveToNextRow restart at index 0 instead of advancing, so
    // the type list can be read again from the top.
    m_isFetching = false;
  }

  @Override
  public boolean getMetadata(MetadataSourceColumnTag in_tag, long in_bufferOffset,
      long in_maxSize, DataWrapper in_dataWrapper) throws ErrorException
  {
    LogUtilities.logFunctionEntrance(m_logger, in_tag, in_bufferOffset, in_maxSize);
    boolean wasNull;
    // Each case reads the entry at m_currentIndex, which is 0 until moveToNextRow advances it.
    // String cases return the null flag from outputVarCharStringData; all others report false and
    // write SQL nulls as typed nulls into the wrapper.
    switch (in_tag)
    {
      case DATA_TYPE_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_typeName, in_dataWrapper,
            in_bufferOffset, in_maxSize);
        break;
      case DATA_TYPE:
        in_dataWrapper.setSmallInt(m_dataTypes.get(m_currentIndex).
            m_sqlType);
        wasNull = false;
        break;
      case COLUMN_SIZE:
        in_dataWrapper.setInteger(m_dataTypes.get(m_currentIndex).m_columnSize);
        wasNull = false;
        break;
      case LITERAL_PREFIX:
        wasNull = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_literalPrefix, in_dataWrapper,
            in_bufferOffset, in_maxSize);
        break;
      case LITERAL_SUFFIX:
        wasNull = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_literalSuffix, in_dataWrapper,
            in_bufferOffset, in_maxSize);
        break;
      case CREATE_PARAM:
        wasNull = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_createParams, in_dataWrapper,
            in_bufferOffset, in_maxSize);
        break;
      case NULLABLE:
        // The Nullable ordinal is reported, and no entry overrides the constructor default
        // NULLABLE.
        in_dataWrapper.setSmallInt(m_dataTypes.get(m_currentIndex).m_nullable.ordinal());
        wasNull = false;
        break;
      case CASE_SENSITIVE:
        // The boolean is written as 1 or 0; only the STRING, CHAR and VARCHAR entries set it true.
        if (m_dataTypes.get(m_currentIndex).m_caseSensitive)
        {
          in_dataWrapper.setSmallInt(1);
        }
        else
        {
          in_dataWrapper.setSmallInt(0);
        }
        wasNull = false;
        break;
      case SEARCHABLE:
        // Ordinal of the Searchable value. BIGINT, BOOLEAN, DOUBLE, FLOAT, INT, SMALLINT, TINYINT,
        // DECIMAL and REAL use PREDICATE_BASIC, BINARY uses PREDICATE_NONE, and the rest keep the
        // default SEARCHABLE.
        in_dataWrapper.setSmallInt(m_dataTypes.get(m_currentIndex).m_searchable.ordinal());
        wasNull = false;
        break;
      case UNSIGNED_ATTRIBUTE:
        TypeInfo current = m_dataTypes.get(m_currentIndex);
        // Types that are neither approximate numeric, exact numeric nor integer get a SMALLINT
        // null; the rest report m_unsignedAttr as 1 or 0.
        if (!TypeUtilities.isApproximateNumericType(current.m_sqlType) &&
            !TypeUtilities.isExactNumericType(current.m_sqlType) &&
            !TypeUtilities.isIntegerType(current.m_sqlType))
        {
          in_dataWrapper.setNull(Types.SMALLINT);
        }
        else if (m_dataTypes.get(m_currentIndex).m_unsignedAttr)
        {
          in_dataWrapper.setSmallInt(1);
        }
        else
        {
          in_dataWrapper.setSmallInt(0);
        }
        wasNull = false;
        break;
      case FIXED_PREC_SCALE:
        // Every entry keeps the constructor default of 0, because initializeDataTypes never sets
        // this field.
        in_dataWrapper.setSmallInt(m_dataTypes.get(m_currentIndex).m_fixedPrecScale);
        wasNull = false;
        break;
      case AUTO_UNIQUE:
        current = m_dataTypes.get(m_currentIndex);
        // Null for non-numeric types, and also whenever m_autoUnique holds the -1 sentinel; no
        // entry overrides the constructor's -1, so this column is null for every row.
        if (!TypeUtilities.isApproximateNumericType(current.m_sqlType) &&
            !TypeUtilities.isExactNumericType(current.m_sqlType) &&
            !TypeUtilities.isIntegerType(current.m_sqlType))
        {
          in_dataWrapper.setNull(Types.SMALLINT);
        }
        else if (-1 == m_dataTypes.get(m_currentIndex).m_autoUnique)
        {
          in_dataWrapper.setNull(Types.SMALLINT);
        }
        else
        {
          in_dataWrapper.setSmallInt(m_dataTypes.get(m_currentIndex).m_autoUnique);
        }
        wasNull = false;
        break;
      case LOCAL_TYPE_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_typeName, in_dataWrapper,
            in_bufferOffset, in_maxSize);
        break;
      case MINIMUM_SCALE:
        current = m_dataTypes.get(m_currentIndex);
        // Scale is reported only for exact numeric, integer, BIT, TIME and TIMESTAMP codes; other
        // types get a SMALLINT null. The reported m_minScale stays at the constructor's 0 for
        // every entry.
        if (!TypeUtilities.isExactNumericType(current.m_sqlType) &&
            !TypeUtilities.isIntegerType(current.m_sqlType) &&
            Types.BIT != current.m_sqlType &&
            Types.TIME != current.m_sqlType &&
            Types.TIMESTAMP != current.m_sqlType)
        {
          in_dataWrapper.setNull(Types.SMALLINT);
        }
        else
        {
          in_dataWrapper.setSmallInt(m_dataTypes.get(m_currentIndex).m_minScale);
        }
        wasNull = false;
        break;
      case MAXIMUM_SCALE:
        current = m_dataTypes.get(m_currentIndex);
        // Uses the same type test as MINIMUM_SCALE and reports m_maxScale, which is also 0 for
        // every entry.
        if (!TypeUtilities.isExactNumericType(current.m_sqlType) &&
            !TypeUtilities.isIntegerType(current.m_sqlType) &&
            Types.BIT != current.m_sqlType &&
            Types.TIME != current.m_sqlType &&
            Types.TIMESTAMP != current.m_sqlType)
        {
          in_dataWrapper.setNull(Types.SMALLINT);
        }
        else
        {
          in_dataWrapper.setSmallInt(m_dataTypes.get(m_currentIndex).m_maxScale);
        }
        wasNull = false;
        break;
      case SQL_DATA_TYPE:
        in_dataWrapper.setSmallInt(
            TypeUtilities.getVerboseTypeFromConciseType(m_dataTypes.get(m_currentIndex).m_sqlType));
        wasNull = false;
        break;
      case SQL_DATETIME_SUB:
        short intervalCode = TypeUtilities.getIntervalCodeFromConciseType(m_dataTypes.get(m_currentIndex).m_sqlType);
        // An interval code of 0 becomes a SMALLINT null; other codes are written unchanged.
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
      case NUM_PREC_RADIX:
        current = m_dataTypes.get(m_currentIndex);
        // Approximate numeric codes are checked first and get radix 2, then exact numeric or
        // integer codes get 10; everything else, such as the VARCHAR-coded STRING entry, gets an
        // INTEGER null.
        if (TypeUtilities.isApproximateNumericType(current.m_sqlType))
        {
          in_dataWrapper.setInteger(2);
        }
        else if (TypeUtilities.isExactNumericType(current.m_sqlType) ||
            TypeUtilities.isIntegerType(current.m_sqlType))
        {
          in_dataWrapper.setInteger(10);
        }
        else
        {
          in_dataWrapper.setNull(Types.INTEGER);
        }
        wasNull = false;
        break;
      case INTERVAL_PRECISION:
        // Always NULL
        in_dataWrapper.setNull(Types.SMALLINT);
        wasNull = false;
        break;
      case USER_DATA_TYPE:
        in_dataWrapper.setSmallInt(0);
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
    // True while an entry exists after m_currentIndex; with 10 types and the index at 8, 9 < 10
    // gives true, while at 9 it gives false.
    return m_currentIndex + 1 < m_dataTypes.size();
  }

  @Override
  public boolean moveToNextRow()
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // The first call after construction or closeCursor positions on index 0 without incrementing;
    // later calls step forward. The return compares the new index with the size, so a move past
    // the last type returns false and leaves the index at the list size.
    if (m_isFetching)
    {
      m_currentIndex++;
    }
    else
    {
      m_isFetching = true;
      m_currentIndex = 0;
    }
    return m_currentIndex < m_dataTypes.size();
  }

  /**
   * Initializes the Array that holds the list of data types supported
   */
  private void initializeDataTypes()
  {
    LogUtilities.logFunctionEntrance(m_logger);
    TypeInfo info;

    // The base types are added unconditionally, in this order, ahead of any version-dependent
    // ones; the third constructor argument becomes the reported COLUMN_SIZE.
    info = new TypeInfo(Types.BIGINT, "BIGINT", 19);
    info.m_searchable = Searchable.PREDICATE_BASIC;
    info.m_unsignedAttr = false;
    m_dataTypes.add(info);

    info = new TypeInfo(Types.BOOLEAN, "BOOLEAN", 1);
    info.m_searchable = Searchable.PREDICATE_BASIC;
    m_dataTypes.add(info);

    info = new TypeInfo(Types.DOUBLE, "DOUBLE", 15);
    info.m_searchable = Searchable.PREDICATE_BASIC;
    info.m_unsignedAttr = false;
    m_dataTypes.add(info);

    // The FLOAT name is reported under Types.REAL, so it shares its SQL code and size 7 with the
    // optional REAL entry added later.
    info = new TypeInfo(Types.REAL, "FLOAT", 7);
    info.m_searchable = Searchable.PREDICATE_BASIC;
    info.m_unsignedAttr = false;
    m_dataTypes.add(info);

    info = new TypeInfo(Types.INTEGER, "INT", 10);
    info.m_searchable = Searchable.PREDICATE_BASIC;
    info.m_unsignedAttr = false;
    m_dataTypes.add(info);

    info = new TypeInfo(Types.SMALLINT, "SMALLINT", 5);
    info.m_searchable = Searchable.PREDICATE_BASIC;
    info.m_unsignedAttr = false;
    m_dataTypes.add(info);

    // STRING carries the VARCHAR code; the VARCHAR, ARRAY, MAP, STRUCT and UNIONTYPE entries share
    // that code and differ only in name, size, literal settings and create params.
    info = new TypeInfo(Types.VARCHAR, "STRING", 510);
    info.m_literalPrefix = "'";
    info.m_literalSuffix = "'";
    info.m_createParams = "max length";
    info.m_caseSensitive = true;
    m_dataTypes.add(info);

    info = new TypeInfo(Types.TINYINT, "TINYINT", 3);
    info.m_searchable = Searchable.PREDICATE_BASIC;
    info.m_unsignedAttr = false;
    m_dataTypes.add(info);

    // Each optional block asks the platform version utilities whether the configured server
    // version supports the type; a false answer simply leaves that row out.
    if (m_settings.m_platformVersionUtils.supportsTypeBinary(m_settings.m_serverVersion))
    {
      info = new TypeInfo(Types.BINARY, "BINARY", 32767);
      info.m_literalPrefix = "0x";
      info.m_createParams = "LENGTH";
      info.m_searchable = Searchable.PREDICATE_NONE;
      m_dataTypes.add(info);
    }

    if (m_settings.m_platformVersionUtils.supportsTypeChar(m_settings.m_serverVersion))
    {
      info = new TypeInfo(Types.CHAR, "CHAR", 255);
      info.m_literalPrefix = "'";
      info.m_literalSuffix = "'";
      info.m_createParams = "LENGTH";
      info.m_caseSensitive = true;
      m_dataTypes.add(info);
    }
    if (m_settings.m_platformVersionUtils.supportsTypeDate(m_settings.m_serverVersion))
    {
      info = new TypeInfo(Types.DATE, "DATE", 10);
      info.m_literalPrefix = "'";
      info.m_literalSuffix = "'";
      m_dataTypes.add(info);
    }

    if (m_settings.m_platformVersionUtils.supportsTypeDecimal(m_settings.m_serverVersion))
    {
      info = new TypeInfo(Types.DECIMAL, "DECIMAL", 38);
      info.m_searchable = Searchable.PREDICATE_BASIC;
      info.m_unsignedAttr = false;
      m_dataTypes.add(info);
    }

    if (m_settings.m_platformVersionUtils.supportsTypeReal(m_settings.m_serverVersion))
    {
      info = new TypeInfo(Types.REAL, "REAL", 7);
      info.m_searchable = Searchable.PREDICATE_BASIC;
      info.m_unsignedAttr = false;
      m_dataTypes.add(info);
    }

    if (m_settings.m_platformVersionUtils.supportsTypeTimestamp(m_settings.m_serverVersion))
    {
      info = new TypeInfo(Types.TIMESTAMP, "TIMESTAMP", 29);
      info.m_literalPrefix = "'";
      info.m_literalSuffix = "'";
      m_dataTypes.add(info);
    }

    if (m_settings.m_platformVersionUtils.supportsTypeVarchar(m_settings.m_serverVersion))
    {
      info = new TypeInfo(Types.VARCHAR, "VARCHAR", 510);
      info.m_literalPrefix = "'";
      info.m_literalSuffix = "'";
      info.m_createParams = "max length";
      info.m_caseSensitive = true;
      m_dataTypes.add(info);
    }
    // ARRAY, MAP and STRUCT are added together under one check and reported with the VARCHAR code
    // and size 32767.
    if (m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings.m_serverVersion))
    {
      info = new TypeInfo(Types.VARCHAR, "ARRAY", 32767);
      info.m_literalPrefix = "'";
      info.m_literalSuffix = "'";
      info.m_createParams = "Type";
      m_dataTypes.add(info);

      info = new TypeInfo(Types.VARCHAR, "MAP", 32767);
      info.m_literalPrefix = "'";
      info.m_literalSuffix = "'";
      info.m_createParams = "Key,Value";
      m_dataTypes.add(info);

      info = new TypeInfo(Types.VARCHAR, "STRUCT", 32767);
      info.m_literalPrefix = "'";
      info.m_literalSuffix = "'";
      info.m_createParams = "Column Type, ...";
      m_dataTypes.add(info);
    }
    if (m_settings.m_platformVersionUtils.supportsUnionDataTypes(m_settings.m_serverVersion))
    {
      info = new TypeInfo(Types.VARCHAR, "UNIONTYPE", 32767);
      info.m_literalPrefix = "'";
      info.m_literalSuffix = "'";
      info.m_createParams = "Data Type, ...";
      m_dataTypes.add(info);
    }

  }

  /**
   * Nested class for a structure to hold type information.
   *
   */
  private static class TypeInfo
  {
    /**
     * Stores the given code, name and size and fills every other attribute with a default that
     * initializeDataTypes overrides per entry: no literals or create params, NULLABLE, SEARCHABLE,
     * case-insensitive, zero scales and -1 for auto-unique.
     */
    public TypeInfo(int in_sqlType, String in_typeName, int in_columnSize)
    {
      m_sqlType = in_sqlType;
      m_typeName = in_typeName;
      m_columnSize = in_columnSize;

      m_literalPrefix = null;
      m_literalSuffix = null;
      m_createParams = null;
      m_nullable = Nullable.NULLABLE;
      m_caseSensitive = false;
      m_searchable = Searchable.SEARCHABLE;
      // Defaults to true; each numeric entry in the table sets it false, while BOOLEAN and the
      // non-numeric entries keep true.
      m_unsignedAttr = true;
      m_fixedPrecScale = 0;
      m_autoUnique = -1;
      m_minScale = 0;
      m_maxScale = 0;
    }

    /**
     * The type name of the data type.
     */
    public String m_typeName;

    /**
     * The SQL type.
     */
    public int m_sqlType;

    /**
     * The column size.
     */
    public int m_columnSize;

    /**
     * The literal prefix.
     */
    public String m_literalPrefix;

    /**
     * The literal suffix.
     */
    public String m_literalSuffix;

    /**
     * The create params.
     */
    public String m_createParams;

    /**
     * Nullable.
     */
    public Nullable m_nullable;

    /**
     * Case sensitive.
     */
    public boolean m_caseSensitive;

    /**
     * Searchable.
     */
    public Searchable m_searchable;

    /**
     * Unsigned attribute, if the data type is unsigned.
     */
    public boolean m_unsignedAttr;

    /**
     * Fixed precision scale.
     */
    public short m_fixedPrecScale;

    /**
     * Auto unique, -1 when reported as NULL.
     */
    public short m_autoUnique;

    /**
     * Minimum scale.
     */
    public short m_minScale;

    /**
     * Maximum scale.
     */
    public short m_maxScale;
  }

  /**
   * Array list of currently suported data types
   */
  ArrayList<TypeInfo> m_dataTypes = new ArrayList<HiveJDBCTypeInfoMetadataSource.TypeInfo>();

  /**
   * Logger for the class.
   */
  private ILogger m_logger;

  /**
   * Boolean flag indicates that the beginning retrieval of data has started
   */
  private boolean m_isFetching = false;

  /**
   * Cursor index over the data types
   */
  private int m_currentIndex = 0;

  /**
   * Driver settings
   */
  private HiveJDBCSettings m_settings;
}
