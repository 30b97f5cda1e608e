package com.wellerix.hivecommon.exceptions;

/**
 * Keys for driver error and warning messages. Each Javadoc shows the message text, where {0} and
 * {1} are filled in, in order, with the arguments given when the message is built.
 */
public enum HiveJDBCMessageKey {
  /** The default {0} property value couldn't be set in the connection: the {0} shema name is not defined. */
  CONN_DEFAULT_PROP_ERR_SCHEMA_NAME_NOT_DEFINED,
  /** There was an error setting the {0} default property */
  CONN_DEFAULT_PROP_SETTING_ERR, 
  /** Fetching connection results failed due to connection error. */
  CONN_FETCH_RESULT_ERR,
  /** The connection failed due to an error while creating authentication transport. */
  CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR,
  /** An error occurred while creating a session for the connection. */
  CONN_SESSION_ERR,
  /** There was an error during disconnection: {0} */
  CONN_DICONNECT_ERR,
  /** Hive server type {0} is not supported  */
  CONN_HIVESERVERTYPE_ERR,
  /** Fail to create Client Socket using timeout {0} millisecond(s) */
  CONN_HS1_CLIENT_SOCKET_ERR,
  /** Fail to create Client Socket using timeout {0} millisecond(s)*/
  CONN_HS2_CLIENT_SOCKET_ERR,
  /** Connection failed  due to failing to get delegation user id */
  CONN_DELEGATIONUID_ERR,
  /** Connection failed  due to failing to check query execution */
  CONN_NATIVEMODE_ERR,
  /** Connection failed  due to failing to parse the string column size. */
  CONN_STRINGCOLUMNSIZE_ERR,
  /** Connection failed  due to failing to set socket timeout {0} second(s). */
  CONN_SOCKETTIMEOUT_ERR,
  /** The number of rows being fetched at a time is currently set to {0},
   *  but rows must be fetched one at a time with this driver version
   *  and server. */
  CONN_ROWSFETCHEDPERBLOCK_ERR,
  /** Failed to set the decimal column scale to {0}. */
  CONN_DECIMALCOLUMNSCALE_ERR,
  /** An error occurred while retrieving information needed to use or
   *  reflect the {0} property. */
  CONN_SWITCHCATASCHEMA_ERR,
  /** The value specified for the {0} property is not a valid value for
   *  that property. */
  CONN_SWITCHCATASCHEMA_TYPE_ERR,
  /** An error occurred while retrieving information needed to use or
   *  reflect the {0} property. */
  CONN_PREPAREDMETALIMITZERO_ERR,
  /** The value specified for the {0} property is not a valid value for
   *  that property. */
  CONN_PREPAREDMETALIMITZERO_TYPE_ERR,
  /** An error occurred while get next result perfetch buffer */
  CONN_GET_NEXT_BUFFER_ERR,
  /** An error occurred while Execution Cancellation procedure */
  CONN_EXE_CANCELLATION_ERR,
  /** An error occurred while trying to get configure for JAAS. */
  CONN_KERBEROS_AUTHENTICATION_ERROR_GET_JAASCONFIGURE,
  /** An error occurred while trying to get ticket cache. */
  CONN_KERBEROS_AUTHENTICATION_ERROR_GET_TICKETCACHE,
  /** An error occurred while trying to get login subject. */
  CONN_KERBEROS_PRIVILEGED_ACTION,
  /** The connection failed due to dynamic discovery error. */
  CONN_DYNAMIC_DISCOVERY_ERROR,
  /** During dynamic discovery, an error occurred while trying to connect to the Zookeeper service: {0} */
  CONN_DYNAMIC_DISCOVERY_ZOOKEEPER_CONNECTION_ERROR,
  /** {0} running the HiveServer ZNode. */
  CONN_DYNAMIC_DISCOVERY_HIVESERVER_CONNECTION_ERROR,
  /** The conection propperty ColumnName_Alias_Lower_Case value is invalid.  */
  CONN_LOWERCASE_COLUMNNAME_ALIASE_ERROR,
  /** The connection failed due to an error in retrieving a value from the database connection proerty configuration. */
  CONN_CONF_ERROR,
  /** The SaslTransport for specified mechanism {0} does not support UidPwd. */
  SASL_UIDPWD_ERR,
  /** The SaslTransport for specified mechanism {0} does not support kerberos. */
  SASL_KERSEROS_ERR,
  /** User defined property was invalid. */
  DRIVER_DEFAULT_PROP_ERR,
  /** The API location of Executing and Canceling the Table Metadata Collecting Task. */
  DATABASE_TABLE_GENERAL_ERR,
  /** The index {0,number,#} is not a valid column of the results. */
  INVALID_COLUMN_INDEX,
  /** Login is Denied.  */
  INVALID_LOGIN,
  /** The {0} cannot be found in results. */
  METADATA_COLUMN_NOT_FOUND,
  /** The API location of Executing Catalog Metadata Task. */
  HIVE_METADATA_CATALOG_ERR,
  /** The API location of Executing Schema Metadata Task. */
  HIVE_METADATA_SCHEMA_ERR,
  /** The API location of Executing Table Metadata Task. */
  HIVE_METADATA_TABLE_ERR,
  /** The API location of Initializing Resultset Metadata Task. */
  HIVE_METADATA_RESULTSET_ERR,
  /** The API location of Initializing Metadata Task. */
  HIVE_METADATA_INITIALIZATION_ERR,
  /** The API location of Executing Query Task. */
  HIVE_QUERY_EXE_ERR,
  /** The server is in an unexpected state {0}. */
  HIVE_QUERY_EXE_INVALID_STATE,
  /** The query was canceled on the server. */
  HIVE_QUERY_EXE_CANCEL_SERVER,
  /** The query has been closed on the server. */
  HIVE_QUERY_EXE_CLOSED_SERVER,
  /** The driver did not recognize the status code returned by the server:
   *  {0}. */
  HIVE_QUERY_EXE_UNRECOGNIZED_STATUS_CODE,
  /** The operation handle (schedule resource) of the executed query already existed. */
  HIVE_QUERY_INVALID_OPERATION_HANDLE,
  /** The API location of Initializing Canceling Running Task. */
  HIVE_OPERATION_CANCELLATION_ERR,
  /** The API location of Initializing Closing Running Task. */
  HIVE_OPERATION_CLOSING_ERR,
  /** The API location of Fetching Result Task. */
  HIVE_ROW_FETCHING_ERR,
  /** There are some errors happened while translating the SQL to target SQL.  */
  HIVE_TRANSLATION_ERR,
  /** A parameter data type is not supported. */
  HIVE_TRANSLATION_ERR_PARAMETER_DATATYPE_NOT_SUPPORTED,
  /** There are some errors while retrieving current row from database query. */
  HIVE_RESULTSET_DATA_RETRIEVING_ERR,
  /** It might happen due to some reason that we can not prepare statement due to internal error.  */
  HIVE_TRANSLATION_PREPARE_ERR,
  /** It can be happened that the driver does not recognize the statement currently being executed. */
  HIVE_TRANSLATION_STATEMENT_ERR,
  /** Unable to validate the license. The specified warehouse node count
   *   exceeds the maximum count specified by the license: {0,number,#}. */
  LICENSE_VALIDATION_ERROR,
  /** Failure reading the license file: {0} */
  LICENSE_FILE_READ_ERROR,
  /** The query was cancelled when exceeding the timeout {0,number,#}s. */
  HIVE_QUERY_EXE_CANCEL,

  /** When using parameterized query, the number of parameters set should be the same
   * as the number of parameters in the query statement. */
  HIVE_PARAMETER_QUERY_BUILD_ERR_NUM_OF_PARAMS_MUST_MATCH,
  /** When using parameterized query, the format of the query statement is wrong. */
  HIVE_PARAMETER_QUERY_BUILD_ERR_WRONG_QUERY_FORMAT,
  /** When using parameterized query, recognized type is not supported yet. */
  HIVE_PARAMETER_QUERY_DATA_TYPE_ERR_NON_SUPPORT_DATA_TYPE,
  /** When using parameterized query, recognized type is null currently. */
  HIVE_PARAMETER_QUERY_DATA_TYPE_ERR_NULL_DATA_TYPE,

  /** The connection property {0} value: {1} is invalid. */
  CONN_PUSHDOWN_CATALOG_FUNCTION_FILTERS_ERROR,
  /** An error occurred while creating column metadata. */
  CREATE_COLUMN_METADATA_ERR,
  /** An error occurred while making getColumns API call */
  GETCOLUMNS_API_CALL_ERR,
  /** The property HTTPPath cannot be empty when Hive Server Type is set to Hive Server 2. */
  CONN_HTTP_PATH_ERR,
  /** Not allowed to provide both User/Password and User-Password based authentication mechanisms. */
  CONN_UIDPWD_ERR,
  /** Unsupported authentication method */
  CONN_INVALID_AUTH_MECH_ERROR,

  /** Fetching query result timed out. */
  QUERY_TIMEOUT_ERR,
  /** Authentication mechanism set to default value: no authentication. */
  CONN_AUTH_MECH_SET_TO_DEFAULT,
  /** An error occurred while verifying the parameter:{0} */
  CONN_PARAMETER_NOT_SET,
  /** An error occurred while SSL parameters have not been set. */
  CONN_SSL_PARAMS_NOT_SET,
  /** An error occurred that the driver could not connect to thrift. */
  CONN_THRIFT_COULD_NOT_CONNECT,
  /** {0} is invalid as an authentication mechanism when using the HTTP transport mode. */
  CONN_INVALID_TRANSPORT_MODE_ERROR,
  /** Unknown optimized insert option. */
  CONN_INVALID_OPTIMIZED_INSERT_ERROR,

  /** Batch statement not fully executed. {0,number,#} of {1,number,#} statement(s) executed. */
  HIVE_QUERY_EXE_BATCH_ERR,
  /** An error occurred while getting strip catalog name from database querry */
  CONN_STRIPCATALOGNAME_ERR,
  /** An error occurred while getting strip catalog name, invalid type specified.*/
  CONN_STRIPCATALOGNAME_TYPE_ERR,
  /** An error occurred while getting SupportTimeOnly timestamp from database querry */
  CONN_SUPPORT_TIME_ONLY_TIMESTAMP_ERR,
  /** An error occurred while getting SupportTimeOnly timestamp type. */
  CONN_SUPPORT_TIME_ONLY_TIMESTAMP_TYPE_ERR,
  /** Kerberos mechanism can only support password authentication or keytab if it is SASL auth mechanism. */
  CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE,
  /** The query results does not contain any Select List columns because the select items included complex types only.
   *  Apache Impala does not (currently) support returning complex type columns in query results.  */
  IMPALA_EMPTY_SELECT_LIST_DUE_TO_COMPLEX_COLUMNS_ONLY,
  /** License file location is not valid */
  LICENSE_FILE_LOCATION_ERROR,

  /** get an invalid value for the poll interval {0} for asynchronously executing {1}. 
   *  It will be set to {2} automatically. */
  CONN_ASYNCEXECPOLLINTERVAL_ERR,
  /** table_name index not found in show-tables resset */
  CONN_SHOW_TABLES_TABLE_NAME_COL_IDX,
  /** is_temp_table index not found in show-tables resset */
  CONN_SHOW_TABLES_IS_TEMP_TABLE_COL_IDX,
  /** COL_IDX catalog function index error */
  CATALOG_FUNCTION_COL_IDX_ERR,
  /**	get an invalid value for the connection property ({0}, {1}). */
  CONN_INVALID_CONN_PROP_VAL_ERR,

  /**	new page arrives before the next statement is executed and resultset is closed.*/
  DOUBLE_BUFFERED_FETCH_ERR,
  /**	current RowSet Buffer has been fetched to the end before next is retrieved*/
  ROWSET_BUFFER_ALREADY_CONSUMED_ERR,
  /**	there was a pending next request while fetching thread tried to fetch the end of result */
  FETCH_END_SEMAPHORE_ERR,
}
