package com.wellerix.hivecommon;

public class HiveCommonJDBC {
  
  /**
   * The default polling period used to determine if an
   * asynchronous execution has completed. 
   */
  public static final int DEFAULT_ASYNC_EXEC_POLL_INTERVAL = 10;
      
  // Name of the "HiveSchema" connection property and its default schema.
  public static final String HIVE_SCHEMA = "HiveSchema";
  public static final String HIVE_DEFAULT_SCHEMA = "default";
  
  /**
   * Error code reported for Hive server failures.
   */
  public static final int HIVE_ERROR = 101;
  
  /**
   * Largest VARCHAR column size; it must fit a short, whose maximum is 32767.
   */
  public static final short VARCHAR_MAX_COLUMN_SIZE = 32767;

  // This is the default precision & column display size of VARCHAR fields
  public static final short VARCHAR_DEFAULT_COLUMN_SIZE = 255;
  
  // This is a fixed string used by the driver to tell the server that we want
  // to do SASL for ANONYMOUS authentication.
  public static final String SASL_ANONYMOUS = "anonymous";
  
  // This is the string that identifies the second generation Hive Server i.e Hive Server 2
  public static final String HIVE_SERVER2_TYPE_VALUE = "2";

  // Default value of the catalog/schema switch setting
  public static final String CATALOG_SCHEMA_SWITCH_DEFAULT = "1";

  /**
   * Native error codes for a missing table or a missing column.
   */
  public static final int AESTATEMENT_TABLE_NOT_FOUND_ERROR_CODE = 12010;
  public static final int AESTATEMENT_COLUMN_NOT_FOUND_ERROR_CODE = 12000;
  public static final String SQL_GENERAL_ERROR_STATE = "HY000";
  /**
   * Placeholder in a Kerberos host name, to be replaced by the fully qualified name of the host.
   */
  public static final String FQDN_HOST_PLACEHOLDER = "_HOST";

  // getTables metadata indexes for Protocol version before Spark 2.1.0
  public static final int DEFAULT_TABLE_NAME_COL_INDEX = 0;
  /**
   * Older servers put the table name at index 0 and the temporary flag at index 1; Spark 2.1.0
   * shifts both by one.
   */
  public static final int DEFAULT_ISTEMPORARY_COL_INDEX = 1;

  // getTables metadata indexes for Spark 2.1.0
  public static final int SPARK210_TABLE_NAME_COL_INDEX = 1;
  public static final int SPARK210_ISTEMPORARY_COL_INDEX = 2;

  /**
   * Default wait when ending a fetch, in the same unit the fetch code reads it.
   */
  public static final long DEFAULT_FETCH_END_WAIT_TIME = 5;
}
