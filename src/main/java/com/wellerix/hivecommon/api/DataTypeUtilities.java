package com.wellerix.hivecommon.api;

import com.wellerix.dsi.dataengine.utilities.Nullable;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeUtilities;
import com.wellerix.dsi.exceptions.NumericOverflowException;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.exceptions.ErrorException;

import java.util.EnumMap;
import java.util.HashMap;

import org.apache.hive.service.cli.thrift.TTypeId;

/**
 * Maps between Hive types and SQL types and builds column metadata from them.
 */
public class DataTypeUtilities
{
    
    // Used to store the mapping of SQL types to Hive Types
    private static HashMap<String,String> s_sqlNameToHiveName;

    // Used to store the mapping of Hive Types to SQL Types
    private static EnumMap<TTypeId,Short> s_hiveTypeToSqlType;

    /**
     * Keys are upper-case Hive base type names without parameters. The complex types MAP, ARRAY,
     * STRUCT and UNIONTYPE map to VARCHAR.
     */
    private static HashMap<String, Short> s_HiveNameToSqltype;
 
 
    
    
    /**
     * All three maps are built here, before any public method can run; createColumn looks up
     * s_sqlNameToHiveName on every call.
     */
    static
    {

        // Initialize all the structures
        initializeSqlNameToHiveNameMap();
        initializeHiveTypeToSqlTypeMap();
        initializeHiveNameToSqlTypeMap();       
      
    }
    

    /**
     * Adds a new Hive type and its SQL type mapping to the supported data types.
     */
    public static void addHiveType(TTypeId typeId, short sqlType)
    {
        // A second call with the same typeId replaces the earlier SQL type for it.
        s_hiveTypeToSqlType.put(typeId, sqlType);
    }

    /**
     * Creates new HiveCommonColumnMetadata for the columns in the metadata
     * based on the meta data from the operation handle and driver settings.
     * 
     * @param catalogName Catalog, database or schema name to use in metadata for column.
     * @param schemaName Table schema name to use in metadata for column.
     * @param tableName Column's table name to use in metadata.
     * @param columnName Name of column from operation handle.
     * @param comment Optional comment about this column.
     * @param sqlType SQL type code from operation handle.
     * @param sqlTypeName SQL type name from operation handle.
     * @param connectionSpeed Connection speed setting; 1 allows reading the VARCHAR length.
     * @param driverSettings Driver settings.
     * @return New HiveCommonColumnMetadata with SQL type and precision from operation.
     * @throws ErrorException If precision or size of data type is not valid.
     */
    public static HiveCommonColumnMetadata createColumn(String catalogName, String schemaName, String tableName,
    		String columnName, String comment, short sqlType, String sqlTypeName,
    		int connectionSpeed, HiveJDBCSettings driverSettings) throws ErrorException
    {
        TypeMetadata typeMeta;
        HiveCommonColumnMetadata column ;
        
        typeMeta = TypeMetadata.createTypeMetadata(sqlType);

        column = new HiveCommonColumnMetadata(typeMeta);

        // Starts as the Hive name for the metadata's SQL type name, or null when that name has no
        // entry. The cases below may replace it; the default case keeps it.
        String dataType = mapSqlTypeNameToHiveTypeName(typeMeta.getTypeName());
        switch (sqlType)
        {
            /**
             * Set Max Timestamp length to column size
             */
            case java.sql.Types.TIMESTAMP:
                try
                {
                    // Precision and scale must be set before getColumnSize, because the size is
                    // derived from the precision passed in.
                    typeMeta.setPrecision((short)9);
                    typeMeta.setScale((short)9);
                    column.setColumnLength(TypeUtilities.getColumnSize(typeMeta, typeMeta.getPrecision()));
                }
                catch (NumericOverflowException e)
                {
                    ErrorException ue =
                        HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                                                                   HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR
                                                                                       .name(), e.getMessage());
                    ue.initCause(e);
                    throw ue;
                }
                break;

            /**
             * Raw column size can be set using TypeUtilities Utility method
             */    
            case java.sql.Types.BIGINT:
            case java.sql.Types.INTEGER:    
            case java.sql.Types.TINYINT:    
            case java.sql.Types.SMALLINT:    
            case java.sql.Types.REAL:    
            case java.sql.Types.DOUBLE:

                    try
                    {
                        // Marked signed before the size is computed, so getColumnSize works from
                        // signed metadata.
                        typeMeta.setSigned(true);                       
                        column.setColumnLength(TypeUtilities.getColumnSize(                                                 
                                                                                 typeMeta, typeMeta.getPrecision()));
                    }
                    catch (NumericOverflowException e)
                    {
                        ErrorException ue =
                            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                                                                       HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR
                                                                                           .name(), e.getMessage());
                        ue.initCause(e);
                        throw ue;
                    }
                    break;
                    
            /**
             * Read the decimal precision and scale from the type name if supported.
             * Otherwise, derive the column size from the type metadata.
             */
            case java.sql.Types.DECIMAL:
                /**
                 * Set the Default scale
                 */
                typeMeta.setScale(driverSettings.m_decimalColumnScale);
               
                try
                {
                    // Parses names like "DECIMAL(10,2)": dataType becomes "DECIMAL", the column
                    // length and precision become 10, and the scale becomes 2. The name must
                    // contain '(', ',' and ')' in that order, or substring throws.
                    if (sqlTypeName.contains("DECIMAL")
                            && driverSettings.m_platformVersionUtils.supportsDecimalPrecisionAndScale(driverSettings.m_serverVersion))
                    {
                        dataType = sqlTypeName.substring(
                                                         0,
                                                         sqlTypeName.indexOf('('))
                              .trim();
                        // Extract the Precision
                        column.setColumnLength(Integer.parseInt(sqlTypeName.substring(
                            sqlTypeName.indexOf('(') + 1,
                            sqlTypeName.indexOf(',')).trim()));
                        
                        // Extract the decimal data for precision and scale
                        short dPrecision =
                            Short.parseShort(sqlTypeName.substring(
                                sqlTypeName.indexOf('(') + 1,
                                sqlTypeName.indexOf(',')).trim());
                        short dScale =
                            Short.parseShort(sqlTypeName.substring(
                                sqlTypeName.indexOf(',') + 1,
                                sqlTypeName.indexOf(')')).trim());

                        // Set the extracted precision and scale value
                        typeMeta.setPrecision(dPrecision);
                        typeMeta.setScale(dScale);

                    }
                    else
                    {
                        // With no parsed precision, the size comes from the type metadata's
                        // default precision.
                        column.setColumnLength(TypeUtilities.getColumnSize(                                                 
                                                                                 typeMeta, typeMeta.getPrecision()));
                    }
                }
                catch (NumericOverflowException e)
                {
                    ErrorException ue =
                        HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                                                                   HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR
                                                                                       .name(), e.getMessage());
                    ue.initCause(e);
                    throw ue;
                }
                break;

            /**
             * Varchar column size is read from the type name when supported,
             * otherwise the string column size setting is used.
             * Nested data types keep their full type name.
             */
            case java.sql.Types.VARCHAR:
                try
                {
                    // The nested-type check only runs when the server supports nested or union
                    // types. Otherwise a name like "ARRAY<INT>" reaches the VARCHAR parsing in the
                    // else branch.
                    if (driverSettings.m_platformVersionUtils.supportsNestedDataTypes(driverSettings.m_serverVersion) ||
                    		driverSettings.m_platformVersionUtils.supportsUnionDataTypes(driverSettings.m_serverVersion))
                    {
                        /**
                          * Handling nested columns
                          *  ArrayType,MapType,StructType,UnionType
                          */
                        if (isDataTypeNested(sqlTypeName))
                        {
                            // A nested type keeps its full name, for example "MAP<STRING,INT>",
                            // and is sized like a string.
                            dataType = sqlTypeName;
                            column.setColumnLength(driverSettings.m_stringColumnSize);
                        }
                        
                        else if ((
                        		(sqlTypeName.contains("VARCHAR")
                        		&& driverSettings.m_platformVersionUtils.supportsVarcharLength(driverSettings.m_serverVersion))
                        		|| (connectionSpeed == 1
                        			&& sqlTypeName.contains("VARCHAR"))))
                        {
                            // "VARCHAR(255)" gives "VARCHAR" and a length of 255. The digits are
                            // not trimmed, so a space inside the parentheses makes parseInt throw
                            // NumberFormatException.
                            dataType = sqlTypeName.substring(0, sqlTypeName.indexOf('(')).trim();
                            column.setColumnLength(Integer.parseInt(sqlTypeName.substring(sqlTypeName.indexOf('(')+1, sqlTypeName.indexOf(')'))));
                        }
                        else
                        {
                            // Anything else, including a plain "STRING", uses the configured
                            // string column size.
                            column.setColumnLength(driverSettings.m_stringColumnSize);
                        }
                    }
                    else
                    {
                        
                        // Same rule as the branch above, without the nested-type check.
                        if ((sqlTypeName.contains("VARCHAR")
                        		&& driverSettings.m_platformVersionUtils.supportsVarcharLength(driverSettings.m_serverVersion))
                        		|| (connectionSpeed == 1
                        			&& sqlTypeName.contains("VARCHAR")))
                        {
                            dataType = sqlTypeName.substring(0, sqlTypeName.indexOf('(')).trim();                     
                            column.setColumnLength(Integer.parseInt(sqlTypeName.substring(sqlTypeName.indexOf('(')+1, sqlTypeName.indexOf(')'))));
                        }
                        else
                        {
                            column.setColumnLength(driverSettings.m_stringColumnSize);  
                        }
                    }
                }
                catch (NumericOverflowException e)
                {
                    ErrorException ue = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(), e.getMessage());
                    ue.initCause(e);
                    throw ue;
                }
                break;
                
            // These sizes come only from the type metadata; the type name is not read.
            case java.sql.Types.BINARY:
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.DATE:

                try
                {
                    column.setColumnLength(TypeUtilities.getColumnSize(typeMeta, typeMeta.getPrecision()));
                }
                catch (NumericOverflowException e)
                {
                    ErrorException ue =
                        HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                                                                   HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR
                                                                                       .name(), e.getMessage());
                    ue.initCause(e);
                    throw ue;
                }
                break;
                
            case java.sql.Types.CHAR:
            	
            	try
            	{
            		// Only reached for CHAR columns, so a "VARCHAR" name cannot match here.
            		// "CHAR(10)" gives "CHAR" and a length of 10.
            		if ((sqlTypeName.contains("CHAR"))
                        && driverSettings.m_platformVersionUtils.supportsCharLength(driverSettings.m_serverVersion))
            		{
                       dataType = sqlTypeName.substring(0, sqlTypeName.indexOf('(')).trim();
                       column.setColumnLength(Integer.parseInt(sqlTypeName.substring(
                           sqlTypeName.indexOf('(') + 1,
                           sqlTypeName.indexOf(')'))));
            		}
            		else
            		{
            			// Without CHAR length support, the column is reported as STRING with the
            			// configured string size.
            			dataType = "STRING";
            			column.setColumnLength(driverSettings.m_stringColumnSize);
            		}
                }
            	catch (NumericOverflowException e)
                {
                    ErrorException ue = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(), e.getMessage());
                    ue.initCause(e);
                    throw ue;
                }
                
                break;
                
            /**
             * Other columns keep the defaults from the type metadata
             */
            default:
                // Other SQL types keep the length from the metadata and the mapped type name.
                break;

        }
        
        /**
         * Set other valuable information from database meta data
         */
        typeMeta.setTypeName(dataType);
        column.setCatalogName(catalogName);
        column.setSchemaName(schemaName);
        column.setTableName(tableName);
        column.setName(columnName);
        // The label is always the column name.
        column.setLabel(columnName);
        // Every column is reported nullable whatever the source metadata says.
        column.setNullable(Nullable.NULLABLE);
        column.setComment(comment);

        return column;
    }

    /**
     * Returns the mapping of Hive Type to SQL Type
     * 
     * @param hiveType
     *            Hive Type
     * @return SQL Type that equivalent to Hive Type
     */
    
    public static short mapHiveTypeToSqlType(TTypeId hiveType)
    {
        Short sqlType = s_hiveTypeToSqlType.get(hiveType);
        // Any TTypeId with no entry, including ones never added through addHiveType, is reported
        // as VARCHAR.
        return (null != sqlType) ? sqlType : java.sql.Types.VARCHAR;
    }

    /**
     * Returns the mapping of SQL Type Name to Hive Type Name
     * 
     * @param sqlTypeName
     *            SQL Type Name
     * @return Hive Type Name that equivalent to SQL Type Name
     */
    public static String mapSqlTypeNameToHiveTypeName(String sqlTypeName)
    {
        // The name is trimmed, but case must match the keys. An unknown name returns null.
        return s_sqlNameToHiveName.get(sqlTypeName.trim());
    }

    /**
     * Returns the mapping of Hive Type Name to Sql Type
     * 
     * @param hiveTypeName
     *            HiveTypeName
     * @param connectionSpeed
     *            Connection speed setting
     * @param driverSettings
     *            Driver settings
     * @return SQL Type that equivalent to Hive Type Name
     */
    public static short mapHiveTypeNameToSqltype(String hiveTypeName, int connectionSpeed, HiveJDBCSettings driverSettings)
    {
    	// The order of checks matters. Nested names come first, so "ARRAY<DECIMAL(10,2)>" maps
    	// through ARRAY rather than DECIMAL. VARCHAR comes before CHAR, because "VARCHAR" also
    	// contains "CHAR".
    	if (driverSettings.m_platformVersionUtils.supportsNestedDataTypes(driverSettings.m_serverVersion))
        {
            /*
             * For nested types the base type name before '<' is used.
             */
            int startIndex = hiveTypeName.indexOf("<");
            String dataType = null;
            
            // A name without '<' falls through to the checks below.
            if (-1 != startIndex)
            {
                dataType = hiveTypeName.substring(0, startIndex);
            }
    
            if (dataType != null)
            {
                // Only the base is upper-cased, so "array<int>" looks up "ARRAY". If the base has
                // no entry, the null result throws NullPointerException when it is unboxed to
                // short.
                return s_HiveNameToSqltype.get(dataType.toUpperCase());
            }
        }
        
        if (driverSettings.m_platformVersionUtils.supportsTypeDecimal(driverSettings.m_serverVersion))
        {
        	if (hiveTypeName.contains("DECIMAL"))
        	{
        		return s_HiveNameToSqltype.get("DECIMAL");
        	}
        }
        
    	// A connectionSpeed of 1 enables VARCHAR mapping whatever the server version.
    	if (driverSettings.m_platformVersionUtils.supportsTypeVarchar(driverSettings.m_serverVersion)
    		|| connectionSpeed == 1)
    	{
    		if (hiveTypeName.contains("VARCHAR"))
    		{
    			return s_HiveNameToSqltype.get("VARCHAR");
    		}
    	}
        
    	// If VARCHAR mapping was not enabled above, "VARCHAR(10)" also matches here and maps to
    	// CHAR.
    	if (driverSettings.m_platformVersionUtils.supportsTypeChar(driverSettings.m_serverVersion))
    	{
    		if (hiveTypeName.contains("CHAR"))
    		{
    			return s_HiveNameToSqltype.get("CHAR");
    		}
    	}
    	
        // The name is trimmed but not upper-cased, so the lookup is case-sensitive. An unknown
        // name throws NullPointerException on unboxing.
        return s_HiveNameToSqltype.get(hiveTypeName.trim());
    }

    /*************************************************************************************************
     *  PRIVATE METHODS
     ************************************************************************************************/
    
    
    /**
     * Initializes the Hive Type to SQL Type map
     */
    private static void initializeHiveTypeToSqlTypeMap()
    {
        s_hiveTypeToSqlType = new EnumMap<TTypeId, Short>(TTypeId.class);
        s_hiveTypeToSqlType.put(TTypeId.BOOLEAN_TYPE, (short)java.sql.Types.BOOLEAN);
        s_hiveTypeToSqlType.put(TTypeId.TINYINT_TYPE,(short) java.sql.Types.TINYINT);
        s_hiveTypeToSqlType.put(TTypeId.SMALLINT_TYPE, (short)java.sql.Types.SMALLINT);
        s_hiveTypeToSqlType.put(TTypeId.INT_TYPE, (short)java.sql.Types.INTEGER);
        s_hiveTypeToSqlType.put(TTypeId.BIGINT_TYPE, (short)java.sql.Types.BIGINT);
        s_hiveTypeToSqlType.put(TTypeId.BINARY_TYPE, (short)java.sql.Types.BINARY);
        s_hiveTypeToSqlType.put(TTypeId.DOUBLE_TYPE, (short)java.sql.Types.DOUBLE);
        s_hiveTypeToSqlType.put(TTypeId.FLOAT_TYPE, (short)java.sql.Types.REAL);
        s_hiveTypeToSqlType.put(TTypeId.TIMESTAMP_TYPE, (short)java.sql.Types.TIMESTAMP);
        // STRING and user-defined types are both exposed as VARCHAR.
        s_hiveTypeToSqlType.put(TTypeId.STRING_TYPE, (short)java.sql.Types.VARCHAR);
        s_hiveTypeToSqlType.put(TTypeId.DECIMAL_TYPE, (short)java.sql.Types.DECIMAL);
        s_hiveTypeToSqlType.put(TTypeId.USER_DEFINED_TYPE, (short)java.sql.Types.VARCHAR);
    }

    /**
     * Initializes the SQL Name to Hive Name type map
     */
    private static void initializeSqlNameToHiveNameMap()
    {
        s_sqlNameToHiveName = new HashMap<String, String>();
        s_sqlNameToHiveName.put("BOOLEAN", "BOOLEAN");
        s_sqlNameToHiveName.put("SQL_BINARY", "BINARY");
        s_sqlNameToHiveName.put("SQL_VARBINARY", "VARBINARY");
        s_sqlNameToHiveName.put("SQL_TINYINT", "TINYINT");
        s_sqlNameToHiveName.put("SQL_SMALLINT", "SMALLINT");
        s_sqlNameToHiveName.put("SQL_INTEGER", "INT");
        s_sqlNameToHiveName.put("SQL_BIGINT", "BIGINT");
        s_sqlNameToHiveName.put("SQL_DOUBLE", "DOUBLE");
        s_sqlNameToHiveName.put("SQL_FLOAT", "FLOAT");
        // SQL_FLOAT and SQL_REAL both map to the Hive FLOAT type, which maps back to REAL.
        s_sqlNameToHiveName.put("SQL_REAL", "FLOAT");
        s_sqlNameToHiveName.put("SQL_TIMESTAMP", "TIMESTAMP");
        // Both timestamp spellings map to the same Hive type; the two DATE names below do the
        // same.
        s_sqlNameToHiveName.put("SQL_TYPE_TIMESTAMP", "TIMESTAMP");
        s_sqlNameToHiveName.put("SQL_VARCHAR", "STRING");
        s_sqlNameToHiveName.put("SQL_DECIMAL", "DECIMAL");
        s_sqlNameToHiveName.put("SQL_DATE", "DATE");
        s_sqlNameToHiveName.put("SQL_TYPE_DATE", "DATE");
    }

    /**
     * Initializes the Hive Name to SQL Type map
     */
    private static void initializeHiveNameToSqlTypeMap()
    {
        s_HiveNameToSqltype = new HashMap<String, Short>();
        s_HiveNameToSqltype.put("BOOLEAN", (short)java.sql.Types.BOOLEAN);
        s_HiveNameToSqltype.put("BINARY", (short)java.sql.Types.BINARY);
        s_HiveNameToSqltype.put("TINYINT", (short)java.sql.Types.TINYINT);
        s_HiveNameToSqltype.put("SMALLINT", (short)java.sql.Types.SMALLINT);
        s_HiveNameToSqltype.put("INT", (short)java.sql.Types.INTEGER);
        s_HiveNameToSqltype.put("BIGINT", (short)java.sql.Types.BIGINT);
        s_HiveNameToSqltype.put("DOUBLE", (short)java.sql.Types.DOUBLE);
        s_HiveNameToSqltype.put("FLOAT", (short)java.sql.Types.REAL);
        s_HiveNameToSqltype.put("TIMESTAMP", (short)java.sql.Types.TIMESTAMP);
        s_HiveNameToSqltype.put("STRING", (short)java.sql.Types.VARCHAR);
        s_HiveNameToSqltype.put("DECIMAL", (short)java.sql.Types.DECIMAL);
        s_HiveNameToSqltype.put("DATE", (short)java.sql.Types.DATE);
        s_HiveNameToSqltype.put("CHAR", (short)java.sql.Types.CHAR);
        s_HiveNameToSqltype.put("VARCHAR", (short)java.sql.Types.VARCHAR);
        // Complex types are exposed as VARCHAR text.
        s_HiveNameToSqltype.put("MAP", (short)java.sql.Types.VARCHAR);
        s_HiveNameToSqltype.put("ARRAY", (short)java.sql.Types.VARCHAR);
        s_HiveNameToSqltype.put("STRUCT", (short)java.sql.Types.VARCHAR);
        s_HiveNameToSqltype.put("UNIONTYPE", (short)java.sql.Types.VARCHAR);
        
    }

    /**
     * Checks for Nested data type in ColumnType.
     * 
     * @param fieldType
     *            column type will be checked
     * @return "true" when type is nested data type else returns "false"
     */
    private static boolean isDataTypeNested(String fieldType)
    {

        // The Data Type is Nested
        return (fieldType.toUpperCase().startsWith("ARRAY")
            || fieldType.toUpperCase().startsWith("STRUCT")
            || fieldType.toUpperCase().startsWith("MAP")
            || fieldType.toUpperCase().startsWith("UNIONTYPE") 
            || fieldType.toUpperCase().startsWith("UNION"));
    }

}
