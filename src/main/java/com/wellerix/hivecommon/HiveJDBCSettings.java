package com.wellerix.hivecommon;

import org.ietf.jgss.GSSCredential;

/**
 * Mutable bag of connection settings shared by the connection code; fields are public and carry no
 * validation, so callers must set them consistently.
 */
public class HiveJDBCSettings {

    public String m_host;
    public int m_port;
    public int m_timeout;
    public int m_rowsFetchedPerBlock;
    public short m_stringColumnSize;
    public int m_asyncExecPollInterval;
    /**
     * Server type and authentication mechanism select which of the credential and transport fields
     * below are read.
     */
    public HiveServerType m_hiveServerType;
    public AuthMech m_authMech;

    public String m_username;
    public String m_password;
    public String m_krbRealm;
    public boolean m_enableSSL;
    public String m_krbServiceName;
    public String m_krbHostFQDN;

    public KrbAuthType m_krbAuthType;
    public String m_sslKeyStore;
    public String m_sslKeyStorePwd;
    public String m_sslTrustStore;
    public String m_sslTrustStorePwd;
    public boolean m_allowSelfSigned;
    public boolean m_certNamesMismatch;
    public boolean m_useNativeQuery;
    public String m_connDBType;
    public String m_Schema;
    public String m_delegationUID;
    public String m_platformDefaultUID;
    public String m_platformDelegationUIDPropertyKey;
    public String m_platformCatalog;

    /**
     * Version helpers and the parsed server version decide per-server feature support.
     */
    public IServerVersionUtils m_platformVersionUtils;
    public IServerVersion m_serverVersion;

    /**
     * Kept as a short, like the column sizes above.
     */
    public short m_decimalColumnScale;
    public boolean m_switchCataANDSchema;
    public boolean m_preparedStmtGetMetadataLimitZero;
    public boolean m_dynamicServerDiscovery;
    /**
     * Server list used when dynamic server discovery is on.
     */
    public String[] m_zooKeeperServers;
    public boolean m_lowercaseColumnNameAliase;
    public boolean m_pushdownCatalogFunctionFilters;
    public TransportMode m_transportMode;
    public String m_httpPath;
    public boolean m_allowAllHostNames;
    public boolean m_optimizedInsert;
    public boolean m_stripCatalogName;
    public boolean m_supportTimeOnlyTimestamp;
    public GSSCredential m_userGSSCredential;
    /**
     * Column indexes into getTables results, chosen from the server version; see the defaults in
     * HiveCommonJDBC.
     */
    public int m_tableNameColIndex;
    public int m_isTemporaryColIndex;
    public long m_fetchEndWaitTime;
    public boolean m_useCustomCoercionMap;
}
