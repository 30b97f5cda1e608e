/*
 * Holds the connection property key names the driver uses, each a public static final String
 * constant added to those inherited from DSIPropertyKey. Code refers to the constants rather than
 * the literal text. The string on the right of each line is the key itself, so editing a value
 * changes the name seen by every user of that constant, while renaming a constant leaves the key
 * text unchanged.
 */
package com.wellerix.hivecommon.core;

import com.wellerix.dsi.utilities.DSIPropertyKey;

/**
 * Defines Hive JDBC Connection property keys.
 */

public class HiveJDBCPropertyKey extends DSIPropertyKey
{
    /**
     * USERNAME and PASSWORD carry the short key texts UID and PWD, not the words of their constant
     * names, so search for both forms when tracing where credentials are read.
     */
    final static public String USERNAME                 = "UID";
    final static public String PASSWORD                 = "PWD";
    final static public String LANGUAGE                 = "Language";
    final static public String MODE                     = "Mode";
    final static public String HOST_KEY                 = "Host";
    final static public String PORT_KEY                 = "Port";
    final static public String SCHEMA_KEY               = "ConnSchema";
    final static public String DEFAULT_STRING_LENGTH_KEY = "DefaultStringColumnLength";
    final static public String HIVE_SERVER_TYPE_KEY      = "HiveServerType";
    final static public String AUTH_MECH_KEY             = "AuthMech";
    final static public String KRB_REALM_KEY             = "KrbRealm";
    final static public String KRB_HOST_FQDN_KEY         = "KrbHostFQDN";
    final static public String KRB_SERVICE_NAME_KEY      = "KrbServiceName";
    /**
     * Unlike the Krb keys above, this key text begins with a lowercase k. The values mix leading
     * cases (ssl, zk, transportMode, httpPath), so keep each one exactly as written.
     */
    final static public String KRB_AUTH_TYPE_KEY         = "krbAuthType";
    final static public String SSL_ENABLE               = "ssl";
    final static public String SSL_KEYSTORE_KEY         = "SSLKeyStore";
    final static public String SSL_KEYSTORE_PWD_KEY     = "SSLKeyStorePwd";
    final static public String SSL_TRUSTSTORE_KEY       = "SSLTrustStore";
    final static public String SSL_TRUSTSTORE_PWD_KEY   = "SSLTrustStorePwd";
    final static public String DELEGATION_UID_KEY        = "DelegationUID";
    final static public String CA_ISSUED_CERT_NAMES_MISMATCH_KEY = "CAIssuedCertNamesMismatch";
    final static public String ALLOW_SELF_SIGNED_CERTS_KEY = "AllowSelfSignedCerts";
    final static public String USE_NATIVE_QUERY_KEY      = "UseNativeQuery";
    final static public String CONN_DB_TYPE_KEY          = "DatabaseType";
    final static public String SOCKET_TIMEOUT_KEY        = "SocketTimeOut";
    final static public String ROWS_FETCHED_PER_BLOCK_KEY = "RowsFetchedPerBlock";
    final static public String DECIMAL_COLUMN_SCALE      = "DecimalColumnScale";
    final static public String SWITCH_CATALOG_SCHEMA      = "CatalogSchemaSwitch";
    final static public String PREPARED_META_LIMIT_ZERO      = "PreparedMetaLimitZero";
    /**
     * The key text is only zk; ZOOKEEPER_INFO is the sole longer label it has.
     */
    final static public String ZOOKEEPER_INFO = "zk";
    final static public String LOWERCASE_ALIASE_COLUMNNAME = "LowerCaseResultSetColumnName";
    final static public String PUSHDOWN_CATALOG_FUNCTION_FILTERS = "PushdownCatalogFunctionFilters";
    final static public String TRANSPORT_MODE = "transportMode";
    final static public String USE_SASL = "UseSasl";
    final static public String HTTP_PATH = "httpPath";
    final static public String ALLOW_ALL_HOSTNAMES = "AllowAllHostNames";
    final static public String OPTIMIZED_INSERT = "OptimizedInsert";
    final static public String STRIP_CATALOG_NAME = "StripCatalogName";
    final static public String SUPPORTS_TIME_ONLY_TIMESTAMP = "SupportTimeOnlyTimestamp";
	/**
	 * This key and the next are two distinct keys whose texts differ only by the ID suffix, so
	 * they must not be swapped.
	 */
	final static public String USER_GSSCREDENTIAL_ID = "userGSSCredentialID";
	final static public String USER_GSSCREDENTIAL_PROPERTY_KEY = "userGSSCredential";

    final static public String ASYNC_EXEC_POLL_INTERVAL_KEY      = "AsyncExecPollInterval";

    final static public String SHOW_TABLES_TABLE_NAME_COL_IDX_KEY      = "ShowTablesTableNameColIdx";
    final static public String SHOW_TABLES_IS_TEMP_TABLE_COL_IDX_KEY   = "ShowTablesIsTempTableColIdx";
    final static public String FETCH_END_WAIT_TIME                     = "FetchEndWaitTime";
    /**
     * The constant name CUSTOM_COERCE_TYPE_USAGE differs from its key text
     * UseCustomTypeCoercionMap, so search by both when finding its uses.
     */
    final static public String CUSTOM_COERCE_TYPE_USAGE                = "UseCustomTypeCoercionMap";

}
