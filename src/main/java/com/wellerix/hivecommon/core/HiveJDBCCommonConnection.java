/*
 * Turns a connection-settings request map into a HiveJDBCSettings object, opens an IHiveClient
 * through the driver's client factory, and then serves statements, native SQL and setting updates
 * over that client. establishConnection reads each known property in a fixed order, applying a
 * default, posting a warning or throwing an error for each one, and records every key it consumes
 * in m_definedSettings. It then creates the client, possibly twice so that a login timeout can be
 * applied to the first open only. Any keys left over, other than the logging and locale keys, are
 * sent to the server as SET statements. Subclasses supply implementation defaults, driver-specific
 * settings and the product-info handler through abstract and overridable hooks, while
 * createStatement, toNativeSQL and the getters depend on the state that establishConnection leaves
 * behind.
 */
package com.wellerix.hivecommon.core;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.exceptions.BadAuthException;
import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.BrandingPreferences;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.HiveServerType;
import com.wellerix.hivecommon.KrbAuthType;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.api.IHiveClientFactory;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.jdbc.common.CommonCoreUtils;
import com.wellerix.jdbc.common.ProductInfoHandler;
import com.wellerix.jdbc.core.DSDriver;
import com.wellerix.jdbc.core.LoginTimeoutConnection;
import com.wellerix.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.jdbc.utils.HiveCommonGSSCredentialMap;
import com.wellerix.jdbc.utils.ParseQueryUtils;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.thrift.transport.TTransportException;
import org.ietf.jgss.GSSCredential;

/**
 * An implementation of <i>IConnection</i> for JDBC connection.
 */
public abstract class HiveJDBCCommonConnection extends LoginTimeoutConnection
{
  /**
   * Counts the connections created.
   */
  protected static int s_connectionID = 0;;

  /**
   * Used for logging.
   */
  protected ILogger m_log;

  /**
   * The connection settings.
   */
  protected HiveJDBCSettings m_settings;
  
  /**
   * The Hive client.
   */
  protected IHiveClient m_hiveClient;
  
  /**
   * ExecutorService to spin-up thread for performing async operation.
   */
  private ExecutorService m_threadPool;

  /**
   * The connection setting request map used to establish the connection.
   */
  private ConnSettingRequestMap m_requestMap;

  /**
   * To check if authentication mechanism was explicitly specified by user.
   */
  private boolean m_authMechSpecifiedByUser = false;
  
  /**
   * To indicate whether a Transport Mode was specified by user.
   */
  private boolean m_transportModeSpecifiedByUser = false;

  /**
   * Read only on platforms that do not use transport modes, where UseSasl=1 keeps it true and any
   * other integer clears it. It matters only when no transportMode was given and the auth
   * mechanism is UIDPWD: a false value there switches the transport to BINARY.
   */
  private boolean m_useSasl = true;

  /**
   * Keys the driver has consumed, compared case-insensitively, so that "host" and "Host" count as
   * the same key. After the client opens, any request key not in this map is sent to the server as
   * a SET statement. For that reason, every handled property must be put here before that loop,
   * even when its value is read later or not at all.
   */
  protected Map<String, Boolean> m_definedSettings = new TreeMap<String, Boolean>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Create a new HiveJDBCCommonConnection object.
   *
   * @param in_env
   *     the environment this connection belongs to
   * @throws ErrorException
   *     if an error occurs while creating the HiveJDBCCommonConnection object
   */
  protected HiveJDBCCommonConnection(IEnvironment in_env) throws ErrorException
  {
    // The superclass must be built before the properties below can be set on this connection.
    super(in_env);

    // The counter is static, so it counts connections across the whole JVM rather than per
    // environment.
    ++s_connectionID;

    // Fills the fixed DSI connection properties during construction, so they are present before
    // establishConnection is called.
    setDefaultProperties();

    // The pool is built with a core size of 0, a maximum of Integer.MAX_VALUE, a 60-second
    // keep-alive and a SynchronousQueue for hand-off. It is exposed through getThreadPool and shut
    // down in close.
    m_threadPool = new ThreadPoolExecutorExt(0, 
                                             Integer.MAX_VALUE,
                                             60L,
                                             TimeUnit.SECONDS,
                                             new SynchronousQueue<Runnable>());
  }

  /**
   * Ends the connection object by shutting down the thread pool only. The Hive session is closed
   * separately, in disconnect.
   */
  @Override
  public void close()
  {
    LogUtilities.logFunctionEntrance(getConnectionLog());
    
    // shutdown lets tasks already submitted finish but refuses new ones. Any later async work
    // through getThreadPool would therefore be rejected.
    m_threadPool.shutdown();
  }
 
  /**
   * Builds m_settings from the request map in a fixed order, because later steps read earlier
   * results. The transport mode is decided before the auth mechanism, the auth mechanism before
   * UID/PWD, and SSL before the keystore settings. It then opens the Hive client, forwards
   * unrecognised keys as SET statements and finally resolves the SHOW TABLES column indices.
   * Invalid values either throw an ErrorException or fall back to a default with a warning,
   * depending on the property.
   */
  @Override
  public void establishConnection(ConnSettingRequestMap in_requestMap,
                                  int in_loginTimeoutSeconds)
      throws ErrorException, BadAuthException
  {
    // Logs the request map along with the driver version constants before any parsing, so a failed
    // parse can still be traced in the log.
    CommonCoreUtils.logConnectionFunctionEntrance(getConnectionLog(), in_requestMap,
                                                  HiveJDBCCommonDriver.DRIVER_MAJOR_VERSION,
                                                  HiveJDBCCommonDriver.DRIVER_MINOR_VERSION,
                                                  HiveJDBCCommonDriver.DRIVER_HOT_FIX_VERSION,
                                                  HiveJDBCCommonDriver.DRIVER_BUILD_NUMBER);
    
    // Kept so that createStatement can pass the same request map to each new statement.
    m_requestMap = in_requestMap;

    // Each call starts from a fresh settings object, so nothing carries over from an earlier
    // establishConnection on the same connection.
    m_settings= new HiveJDBCSettings();

    //Set any driver specific defaults before processing connection properties.
    setImplementationDefaultSettings(); 

    //Host is a required setting aside from those determined by connection type.
    m_definedSettings.put("Host", true);

    //Set DatabaseType
    m_settings.m_connDBType = getRequiredSetting("DatabaseType", in_requestMap).getString();
    // DatabaseType is required: getRequiredSetting is used for it, and it is marked consumed so it
    // is never forwarded to the server.
    m_definedSettings.put("DatabaseType", true);
    
    // Establish up defaults in the Settings object
    m_settings.m_port = 10000;
    // Zero here means no socket timeout. The login-timeout logic near the end of this method
    // treats 0 as "unset" when deciding whether to open the first client with the login timeout
    // instead.
    m_settings.m_timeout = 0;
    // Default block size. The same value is used again as the fallback when RowsFetchedPerBlock is
    // negative or not an integer.
    m_settings.m_rowsFetchedPerBlock = 10000;
    m_settings.m_stringColumnSize = HiveCommonJDBC.VARCHAR_DEFAULT_COLUMN_SIZE;
    m_settings.m_asyncExecPollInterval = HiveCommonJDBC.DEFAULT_ASYNC_EXEC_POLL_INTERVAL;
    // The auth mechanism stays NOAUTH if the user's AuthMech integer is outside the enum's index
    // range, because that case assigns nothing and posts no warning.
    m_settings.m_authMech = AuthMech.NOAUTH;
    m_settings.m_useNativeQuery = false;
    m_settings.m_decimalColumnScale = 10;
    // The catalog/schema switch defaults from BrandingPreferences. Later, when this switch is on,
    // it forces m_stripCatalogName off, whatever StripCatalogName says.
    m_settings.m_switchCataANDSchema = BrandingPreferences.defaultCatalogSchemaSwitch;
    m_settings.m_preparedStmtGetMetadataLimitZero = true;
    m_settings.m_lowercaseColumnNameAliase = true;
    m_settings.m_enableSSL = false;
    m_settings.m_pushdownCatalogFunctionFilters = true;

    // Validate driver license
    getProductInfoHandler().validateLicense();
 
    // Set the following settings to default, to be overridden below if they are set
    // by DSN or appended connection string options
    m_settings.m_optimizedInsert = false;
    // OptimizedInsert is not read from the request in this method. Marking it consumed only keeps
    // it out of the SET statements sent to the server.
    m_definedSettings.put("OptimizedInsert", true);

    // Defaults to stripping. It can be turned off by StripCatalogName=0, and it is forced off when
    // the catalog/schema switch is on.
    m_settings.m_stripCatalogName = true;

    m_settings.m_supportTimeOnlyTimestamp = false;
    // SupportTimeOnlyTimestamp is handled the same way as OptimizedInsert: it is fixed here and
    // kept out of the forwarded SET statements.
    m_definedSettings.put("SupportTimeOnlyTimestamp", true);

    m_settings.m_tableNameColIndex = HiveCommonJDBC.DEFAULT_TABLE_NAME_COL_INDEX;
    m_settings.m_isTemporaryColIndex = HiveCommonJDBC.DEFAULT_ISTEMPORARY_COL_INDEX;
    // Both SHOW TABLES index keys are marked consumed now, even though their values are read only
    // after the client opens. Without this they would be sent to the server as SET statements.
    m_definedSettings.put("ShowTablesTableNameColIdx", true);
    m_definedSettings.put("ShowTablesIsTempTableColIdx", true);

    // Default wait time. It is kept if FetchEndWaitTime is missing and restored if that value is
    // not a long.
    m_settings.m_fetchEndWaitTime = HiveCommonJDBC.DEFAULT_FETCH_END_WAIT_TIME;

    // When a zk value is present, servers are discovered through ZooKeeper, and Host, Port and
    // HiveServerType are not read from the request.
    Variant zookeeperEndPoints = getOptionalSetting("zk", in_requestMap);
    m_definedSettings.put("zk", true);
    if (null != zookeeperEndPoints)
    {
      // Dynamic discovery also decides later whether a KrbHostFQDN of "_HOST" is replaced by
      // m_host. The replacement happens only when discovery is off, since m_host is unset with
      // ZooKeeper.
      m_settings.m_dynamicServerDiscovery = true;
      String zkString = zookeeperEndPoints.getString();

      // Zookeeper discovery of servers is only implemented in Hive Server 2.
      m_settings.m_hiveServerType = HiveServerType.HiveServer2;
      m_definedSettings.put("HiveServerType", true);
      try
      {
        // The endpoint list is split on commas with no trimming. For example, "h1,h2" gives
        // {"h1","h2"}, while "h1, h2" keeps the leading space in " h2".
        m_settings.m_zooKeeperServers = zkString.split(",");
      }
      catch (Exception e)
      {
        // Any failure while parsing the ZooKeeper list is rethrown as a dynamic-discovery error,
        // with the original exception as its cause.
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_ERROR.name(),
            e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    }
    else
    {
      // Without ZooKeeper, Host, Port and HiveServerType are all required, so a missing one fails
      // through getRequiredSetting before any later property is read.
      m_settings.m_dynamicServerDiscovery = false;
      // Host is a required setting
      m_settings.m_host = getRequiredSetting("Host", in_requestMap).getString();

      // Below are required settings when ZK is not enabled.
      Variant portNum = getRequiredSetting("Port", in_requestMap);
      // Port becomes consumed in this branch only. With ZooKeeper it is marked near the end of the
      // method, before the SET loop runs.
      m_definedSettings.put("Port", true);

      Variant serverType = getRequiredSetting("HiveServerType", in_requestMap);
      // HiveServerType is marked consumed in both branches, so it is never forwarded.
      m_definedSettings.put("HiveServerType", true);

      try
      {
        // A non-integer Port or HiveServerType throws the server-type error below, even when it is
        // the port that is wrong.
        m_settings.m_port = portNum.getInt();

        // HiveServer Type.
        if (1 == serverType.getInt())
        {
          // Only 1 and 2 are mapped. Any other integer, such as 3, leaves m_hiveServerType at
          // whatever the settings object already held, and posts no warning.
          m_settings.m_hiveServerType = HiveServerType.HiveServer1;
        }
        else if (2 == serverType.getInt())
        {
          m_settings.m_hiveServerType = HiveServerType.HiveServer2;
        }
      }
      catch (Exception e)
      {
        // Wraps the conversion failure in a general exception keyed CONN_HIVESERVERTYPE_ERR and
        // keeps the original as its cause.
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_HIVESERVERTYPE_ERR.name(),
            e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    }

    // Setting an SSL option to the connection
    Variant sslOption = getOptionalSetting("ssl", in_requestMap);
    // The ssl value may still be overridden later by the SSL-bearing AuthMech values, which force
    // m_enableSSL to true.
    m_definedSettings.put("ssl", true);
    if (null != sslOption)
    {
      try
      {
        // Only 1 enables SSL, and any other integer disables it. For example, ssl=2 gives false,
        // while a non-integer throws a configuration error that names the accepted values.
        if (1 == sslOption.getInt())
        {
          m_settings.m_enableSSL = true;
        }
        else
        {
          m_settings.m_enableSSL = false;
        }
      }
      catch (Exception e)
      {
        // If another value is provided for the ssl connection property, then an exception should be used.
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_CONF_ERROR.name(), new String[] { "ssl", sslOption.getString(), "0 , 1" });
        // The conversion failure is attached as the cause before rethrowing, so the underlying
        // type error stays visible.
        ex.initCause(e);
        throw ex;
      }
    }


    /*
     * Determine which transport mode we should use for connecting to the server.
     * 
     * The default transportMode will be determined depending upon the supported features of the server,
     * and revert back to the default if an invalid transportMode was specified by the user.
    */
    if(m_settings.m_platformVersionUtils.usesTransportMode())
    {
      // Read only when the platform utilities report that the server uses transport modes.
      // Otherwise the mode is fixed at SASL and UseSasl is read instead.
      Variant transportMode = getOptionalSetting("transportMode", in_requestMap);
      m_definedSettings.put("transportMode", true);
      if(null != transportMode)
      {
        try
        {
          String transport = transportMode.getString(); 
          // The flag is set before matching so that both the invalid-value branch and the catch
          // block can clear it. A cleared flag makes the auth-mechanism step infer the mode
          // instead of validating against it.
          m_transportModeSpecifiedByUser = true;
          // "http" is accepted only when the server version supports HTTP transport. An
          // unsupported "http" falls through to the invalid branch and becomes SASL with a
          // warning.
          if(transport.equalsIgnoreCase("http") &&
              m_settings.m_platformVersionUtils.supportsHttpTransportMode(m_settings.m_serverVersion))
          {
            m_settings.m_transportMode = TransportMode.HTTP;
          } 
          else if (transport.equalsIgnoreCase("binary"))
          {
            m_settings.m_transportMode =TransportMode.BINARY;
          } 
          else if (transport.equalsIgnoreCase("sasl"))
          {
            m_settings.m_transportMode = TransportMode.SASL;
          }
          else
          {
            //Revert to default when the transport mechanism specified is invalid
            m_settings.m_transportMode = TransportMode.SASL;
            // Reverting to SASL also marks the mode as not user-chosen, so a later NOAUTH may
            // still switch it to BINARY.
            m_transportModeSpecifiedByUser = false;
            if (null != getWarningListener())
            {
              getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                           HiveCommonJDBC.HIVE_ERROR,
                                                           HiveJDBCMessageKey.CONN_INVALID_TRANSPORT_MODE_ERROR.name(),
                                                           new String[] { transportMode.getString() }));
            }
          }
        } 
        catch(Exception e)
        {
          //Revert to default when the transport mode value type is invalid
          m_settings.m_transportMode = m_settings.m_transportMode = TransportMode.SASL;
          // A value that cannot be read as a string gets the same treatment as an unknown mode
          // name: SASL, not user-specified, and a warning.
          m_transportModeSpecifiedByUser = false;
          if (null != getWarningListener())
          {
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                         HiveCommonJDBC.HIVE_ERROR,
                                                         HiveJDBCMessageKey.CONN_INVALID_TRANSPORT_MODE_ERROR.name(),
                                                         new String[] { transportMode.getString() }));
          }
        }
      }
      else
      {
        // With no transportMode given, SASL is the starting point. The auth-mechanism step below
        // may still change it to BINARY.
        m_settings.m_transportMode = TransportMode.SASL;
      }
    }
    else // Servers that do not use the concept of transportMode
    {
      // Platforms without the transport-mode concept always start on SASL here. Only the NOAUTH
      // and UIDPWD rules in the auth step can move them to BINARY.
      m_settings.m_transportMode = TransportMode.SASL;

      // Support UseSasl option.
      Variant useSasl = getOptionalSetting("UseSasl", in_requestMap);
      // UseSasl is consumed only on this branch. On transport-mode platforms a UseSasl key is not
      // marked, so it would be forwarded as a SET statement.
      m_definedSettings.put("UseSasl", true);
      if (null != useSasl)
      {
        try
        {
            // UseSasl=1 keeps SASL on. Any other integer, including 0, clears it, and a
            // non-integer throws a configuration error.
            m_useSasl = (1 == useSasl.getInt()) ? true : false;  
        }
        catch (Exception e)
        {
          // Only 0 and 1 are acceptable value for the UseSasl option. Otherwise an ErrorException is thrown.
          ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                            HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                                            new String[] { "UseSasl", useSasl.getString(), "0 , 1" }
                                            );
          // Keeps the type error as the cause of the configuration exception.
          ex.initCause(e);
          throw ex;
        }
      } 
    }
    
    // httpPath is read only when the mode at this point is HTTP, which requires the user to have
    // asked for it. The auth-mechanism step can still change the mode afterwards.
    if (TransportMode.HTTP == m_settings.m_transportMode)
    {
      // Get the HTTP Path, if it was specified by the user
      Variant httpPath = getOptionalSetting("httpPath", in_requestMap);
      // httpPath is marked consumed only in HTTP mode. Given with any other mode, it is forwarded
      // to the server as a SET statement.
      m_definedSettings.put("httpPath", true);
      if (null != httpPath)
      {
        m_settings.m_httpPath = httpPath.getString();
      }
    }
      
    // Get the AllowAllHostNames if it is set by user else default is false.
    m_settings.m_allowAllHostNames = false;
    // AllowAllHostNames accepts exactly 0 or 1. Unlike several other flags, any other integer is
    // an error rather than being treated as false.
    Variant allowAllHostNames = getOptionalSetting("AllowAllHostNames", in_requestMap);
    m_definedSettings.put("AllowAllHostNames", true);
    if (null != allowAllHostNames)
    {
      int allowedNames;
      try
      {
        allowedNames = allowAllHostNames.getInt();
      }
      catch (Exception e)
      {
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
            new String[] { "AllowAllHostNames", allowAllHostNames.getString(), "0 , 1" });
        ex.initCause(e);
        throw ex;
      }

      // For example, AllowAllHostNames=2 passes the integer conversion but is rejected here with
      // the same configuration error as a non-integer.
      if (allowedNames != 0 && allowedNames != 1)
      {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
            new String[] { "AllowAllHostNames", allowAllHostNames.getString(), "0 , 1" });
      }
      // 1 means every host name is allowed. 0 keeps the default of false set above.
      m_settings.m_allowAllHostNames = (allowedNames == 1) ? true : false;
    }

    // Determine which authentication mechanisms we should use for connecting to the server.
    Variant authMech = getOptionalSetting("AuthMech", in_requestMap);
    // The AuthMech integer indexes AuthMech.values(), so the order of the enum constants defines
    // the meaning of each number. Reordering the enum would change the meaning of existing
    // connection strings.
    m_definedSettings.put("AuthMech", true);
    if (null != authMech)
    {
      try
      {
        // For an enum with n constants, only values 0 to n-1 are used. Anything else skips the
        // whole block, leaving NOAUTH and a non-user-specified mechanism.
        int authMechValue = authMech.getInt();

        if (authMechValue < AuthMech.values().length && authMechValue >= 0)
        {
          m_settings.m_authMech = AuthMech.values()[authMechValue];
          // A user-specified mechanism makes UID (and PWD for UIDPWD) required later. Every
          // fallback below clears this flag, which turns those settings back into optional ones
          // with defaults.
          m_authMechSpecifiedByUser = true;

          // Two enum values combine a mechanism with SSL. They are split here into the plain
          // mechanism, a fixed transport mode and m_enableSSL=true, so later code only sees the
          // plain mechanisms.
          if (AuthMech.NOAUTH_SSL == m_settings.m_authMech)
          {
            // Force to the non-SSL authentication mechanism since it is separate.
            m_settings.m_authMech = AuthMech.NOAUTH;
            m_settings.m_transportMode = TransportMode.BINARY;
            m_settings.m_enableSSL = true;
          }
          else if (AuthMech.SASL_PLAIN_UIDPWD_SSL == m_settings.m_authMech)
          {
            //Force to the UID + PWD auth mech since it is separate.
            m_settings.m_authMech = AuthMech.UIDPWD;
            m_settings.m_transportMode = TransportMode.SASL;
            m_settings.m_enableSSL = true;
          }

          // In HTTP mode every mechanism except UIDPWD is replaced by UIDPWD. Two warnings are
          // posted: one naming the rejected mechanism and one naming the mechanism used instead.
          if((TransportMode.HTTP == m_settings.m_transportMode) && (AuthMech.UIDPWD != m_settings.m_authMech))
          {
            if(null != getWarningListener())
            {
              getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                  HiveCommonJDBC.HIVE_ERROR,
                  HiveJDBCMessageKey.CONN_INVALID_AUTH_MECH_ERROR.name(),
                  new String[] {m_settings.m_authMech.toString()}));
            }

            //Only User Name and password authentication is currently supported when Transport Mode = HTTP
            m_settings.m_authMech = AuthMech.UIDPWD;
            // The replacement counts as a default, so UID and PWD become optional and may fall
            // back to anonymous.
            m_authMechSpecifiedByUser = false;

            if (null != getWarningListener())
            {
              getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                  HiveCommonJDBC.HIVE_ERROR,
                  HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
                  new String[] { m_settings.m_authMech.toString() }));
            }
          }

          // When the user chose the transport mode, the mechanism is checked against it with
          // isAuthMechValid and replaced with the platform default if the pair is invalid.
          // Otherwise the mode is inferred from the mechanism: NOAUTH, or UIDPWD with m_useSasl
          // false, switches to BINARY.
          if(m_transportModeSpecifiedByUser)
          {
            // For example, BINARY with SASL_KERBEROS is invalid and gets the platform default,
            // while SASL with UIDPWD is valid and is kept.
            if(!isAuthMechValid(m_settings))
            {
              //Revert to the default auth mech or transport mode depending on server features
              m_settings.m_authMech = m_settings.m_platformVersionUtils.resolveDefaultAuthMech(m_settings);
              // Clearing the flag makes UID and PWD optional again for the replacement mechanism.
              m_authMechSpecifiedByUser = false;

              if (null != getWarningListener())
              {
                getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                             HiveCommonJDBC.HIVE_ERROR,
                                                             HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
                                                             new String[] { m_settings.m_authMech.toString() }));
              }
            }
          }
          else
          {
            //Transport Mode NOT specified by user so infer it based on the auth mechanism provided
            if(AuthMech.NOAUTH == m_settings.m_authMech
               || (AuthMech.UIDPWD == m_settings.m_authMech && !m_useSasl))
            {
              //No Authentication mechanism must use transport mode = BINARY
              m_settings.m_transportMode = TransportMode.BINARY;
            }
          }
        }
      }
      catch (Exception e)
      {
        // A non-integer AuthMech is not an error. It falls back to the platform's default
        // mechanism and only posts a warning.
        m_settings.m_authMech = m_settings.m_platformVersionUtils.resolveDefaultAuthMech(m_settings);
        m_authMechSpecifiedByUser = false;

        if (null != getWarningListener())
        {
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                       HiveCommonJDBC.HIVE_ERROR,
                                                       HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
                                                       new String[] { m_settings.m_authMech.toString() }));
        }
      }
    }
    else
    {
      // With no AuthMech given, the platform default is used and a warning names it. NOAUTH then
      // forces BINARY, whatever transport mode was resolved above.
      m_settings.m_authMech = m_settings.m_platformVersionUtils.resolveDefaultAuthMech(m_settings);
      m_authMechSpecifiedByUser = false;
      if (null != getWarningListener())
      {
        getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
            HiveCommonJDBC.HIVE_ERROR,
            HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
            new String[] { m_settings.m_authMech.toString() }));
      }

      if(AuthMech.NOAUTH == m_settings.m_authMech)
      {
        m_settings.m_transportMode = TransportMode.BINARY;
      }
    }

    // Determine the default schema.
    Variant connectionSchema = getOptionalSetting("ConnSchema", in_requestMap);
    // A missing ConnSchema, or the literal string "NULL", both select the schema named default and
    // post a warning.
    m_definedSettings.put("ConnSchema", true);
    if((null == connectionSchema) || connectionSchema.getString().equals("NULL"))
    {
      m_settings.m_Schema = "default";
      if(null != getWarningListener())
      {
        getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                     HiveCommonJDBC.HIVE_ERROR,
                                                     HiveJDBCMessageKey.CONN_DEFAULT_PROP_ERR_SCHEMA_NAME_NOT_DEFINED.name()
            ));
      }
    }
    else
    {
      m_settings.m_Schema = connectionSchema.getString();
    }

    // Should we use a custom Host FQDN for the Thrift SASL Transport?
    Variant customSaslHostName = getOptionalSetting("KrbHostFQDN", in_requestMap);
    // KrbHostFQDN overrides the host name used for the Thrift SASL transport.
    m_definedSettings.put("KrbHostFQDN", true);
    if (null != customSaslHostName)
    {
      m_settings.m_krbHostFQDN = customSaslHostName.getString();
      // The placeholder "_HOST" is replaced by the configured Host only without ZooKeeper. With
      // discovery it stays literally "_HOST".
      if(!m_settings.m_dynamicServerDiscovery && m_settings.m_krbHostFQDN.equals("_HOST"))
      {
        m_settings.m_krbHostFQDN = m_settings.m_host;
      }
    }

    // Set the Kerberos realm.
    Variant customKrbRealm = getOptionalSetting("KrbRealm", in_requestMap);
    // KrbRealm and KrbServiceName are copied as given, with no validation.
    m_definedSettings.put("KrbRealm", true);
    if (null != customKrbRealm)
    {
      m_settings.m_krbRealm = customKrbRealm.getString();
    }

    Variant customServicePrincipal = getOptionalSetting("KrbServiceName", in_requestMap);
    m_definedSettings.put("KrbServiceName", true);
    if (null != customServicePrincipal)
    {
      m_settings.m_krbServiceName = customServicePrincipal.getString();
    }

    // Set the Kerberos Authentication Type, where we store this into the Settings.
    m_settings.m_krbAuthType = KrbAuthType.AUTO_DETECT;

    // krbAuthType indexes KrbAuthType.values(), starting from AUTO_DETECT. Out-of-range and
    // non-integer values both keep AUTO_DETECT and only post a warning.
    Variant customKrbAuthType = getOptionalSetting("krbAuthType", in_requestMap);
    m_definedSettings.put("krbAuthType", true);
    if (null != customKrbAuthType)
    {
      int krbAuthType;
      try
      {
        krbAuthType = customKrbAuthType.getInt();
        // For an enum with n constants, only 0 to n-1 are used. For example, -1 falls to the
        // warning branch.
        if(krbAuthType < KrbAuthType.values().length && krbAuthType >= 0)
        {
          m_settings.m_krbAuthType = KrbAuthType.values()[krbAuthType];
        }
        else if (null != getWarningListener())
        {
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                       HiveCommonJDBC.HIVE_ERROR,
                                                       HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE.name()));
        }
      }
      catch (Exception e)
      {
        // Unlike AuthMech, a bad krbAuthType never throws; it only warns.
        if (null != getWarningListener())
        {
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                       HiveCommonJDBC.HIVE_ERROR,
                                                       HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE.name()));
        }
      }
    }

    // Reset the user name and password before reading them.
    m_settings.m_username = null;
    // Both credentials start as null, so they stay null for any mechanism other than
    // SASL_PLAIN_UID and UIDPWD.
    m_settings.m_password = null;

    // UID and/or PWD required by some authentication mechanism.
    m_definedSettings.put("UID", true);
    // UID is marked consumed even when the mechanism does not use it, so a stray UID is never sent
    // to the server.
    if ((AuthMech.SASL_PLAIN_UID == m_settings.m_authMech) || (AuthMech.UIDPWD == m_settings.m_authMech))
    {
      // A mechanism that came straight from AuthMech makes UID mandatory. A defaulted or replaced
      // mechanism makes it optional.
      if (m_authMechSpecifiedByUser)
      {
        Variant uid = getRequiredSetting("UID", in_requestMap);
        m_settings.m_username = uid.getString();
      }
      else
      {
        Variant uid = getOptionalSetting("UID", in_requestMap);
        if (null != uid)
        {
          m_settings.m_username = uid.getString();
        }

        // Both a missing UID and an empty one become the literal "anonymous", with a warning.
        if((m_settings.m_username == null) || (m_settings.m_username.length() == 0))
        {
          m_settings.m_username = "anonymous";
          if (null != getWarningListener())
          {
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                         HiveCommonJDBC.HIVE_ERROR,
                                                         HiveJDBCMessageKey.CONN_PARAMETER_NOT_SET.name(),
                                                         new String[] { "UID", "anonymous" }));

          }
        }
      }
    }
    // PWD is also always marked consumed. It is read only for UIDPWD, not for SASL_PLAIN_UID.
    m_definedSettings.put("PWD", true);
    if (AuthMech.UIDPWD == m_settings.m_authMech)
    {
      // Same rule as UID: PWD is required only when the user explicitly chose UIDPWD.
      if (m_authMechSpecifiedByUser)
      {
        Variant pwd = getRequiredSetting("PWD", in_requestMap);
        m_settings.m_password = pwd.getString();
      }
      else
      {
        Variant pwd = getOptionalSetting("PWD", in_requestMap);
        if(null != pwd)
        {
          m_settings.m_password = pwd.getString();
        }

        // Both a missing PWD and an empty one become "anonymous", with a warning.
        if((m_settings.m_password == null) || (m_settings.m_password.length() == 0))
        {
          m_settings.m_password = "anonymous";
          if (null != getWarningListener())
          {
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                         HiveCommonJDBC.HIVE_ERROR,
                                                         HiveJDBCMessageKey.CONN_PARAMETER_NOT_SET.name(),
                                                         new String[] {"PWD", "anonymous"}));

          }
        }
      }
    }

    // SSL Settings
    m_definedSettings.put("SSLKeyStore", true);
    // All SSL keys are marked consumed even when SSL is off, so keystore passwords are never sent
    // to the server as SET statements.
    m_definedSettings.put("SSLKeyStorePwd", true);
    m_definedSettings.put("SSLTrustStore", true);
    m_definedSettings.put("SSLTrustStorePwd", true);
    m_definedSettings.put("AllowSelfSignedCerts", true);
    m_definedSettings.put("CAIssuedCertNamesMismatch", true);
    // m_enableSSL here reflects both the ssl option and the SSL-bearing AuthMech values resolved
    // above.
    if (m_settings.m_enableSSL)
    {
      Variant sslKeyStore = getOptionalSetting("SSLKeyStore", in_requestMap);
      if (null != sslKeyStore)
      {
        m_settings.m_sslKeyStore = sslKeyStore.getString();
      }
      
      Variant sslKeyStorePassword = getOptionalSetting("SSLKeyStorePwd", in_requestMap);
      if (null != sslKeyStorePassword)
      {
        m_settings.m_sslKeyStorePwd = sslKeyStorePassword.getString();
      }
      
      Variant sslTrustStore = getOptionalSetting("SSLTrustStore", in_requestMap);
      if (null != sslTrustStore)
      {
        m_settings.m_sslTrustStore = sslTrustStore.getString();
      }
     
      Variant sslTrustStorePassword = getOptionalSetting("SSLTrustStorePwd", in_requestMap);
      if (null != sslTrustStorePassword)
      {
        m_settings.m_sslTrustStorePwd = sslTrustStorePassword.getString();
      }
      
      // Self-signed certificates default to not allowed. Only AllowSelfSignedCerts=1 allows them.
      m_settings.m_allowSelfSigned = false;
      Variant allowSelfSigned = getOptionalSetting("AllowSelfSignedCerts", 
                                                   in_requestMap);
      if (null != allowSelfSigned)
      {
        int certValue;
        try
        {
          certValue = allowSelfSigned.getInt();
        }
        catch (Exception e)
        {
          ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
              new String[] { "AllowSelfSignedCerts", allowSelfSigned.getString(), "0 , 1" });
          ex.initCause(e);
          throw ex;
        }
        
        // Any integer other than 1, such as 2, gives false. Only a non-integer value throws.
        m_settings.m_allowSelfSigned = (1 == certValue) ? true : false;
      }  
      
      // Same pattern for CAIssuedCertNamesMismatch: the default is false, 1 enables it, other
      // integers disable it, and a non-integer throws.
      m_settings.m_certNamesMismatch = false;
      Variant certNamesMismatch = getOptionalSetting("CAIssuedCertNamesMismatch", 
                                                     in_requestMap);
      if (null != certNamesMismatch)
      {
        int certMismatchValue;
        try
        {
          certMismatchValue = certNamesMismatch.getInt();
        }
        catch (Exception e)
        {
          ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
              new String[] { "CAIssuedCertNamesMismatch", certNamesMismatch.getString(), "0 , 1" });
          ex.initCause(e);
          throw ex;
        }
        
        m_settings.m_certNamesMismatch = (1 == certMismatchValue) ? true : false;
      }  
    }

    // Check if the driver should use the SQL engine's native query or the standard SQL query.
    Variant useNative = getOptionalSetting("UseNativeQuery", in_requestMap);
    // UseNativeQuery=1 enables native queries. Any other integer disables them, and a non-integer
    // throws. The result later stops StripCatalogName=0 from taking effect.
    m_definedSettings.put("UseNativeQuery", true);
    if (null != useNative)
    {
      try
      {
        m_settings.m_useNativeQuery = (1 == useNative.getInt()) ? true : false;
      }
      catch (Exception e)
      {
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_NATIVEMODE_ERR.name(),
            e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    }
    
    // Delegated user, if any.
    Variant delegationUid = getOptionalSetting("DelegationUID", in_requestMap);
    // DelegationUID is copied as given. Only a failure to read it as a string throws.
    m_definedSettings.put("DelegationUID", true);
    if (null != delegationUid)
    {
      try
      {
        m_settings.m_delegationUID = delegationUid.getString();
      }
      catch (Exception e)
      {
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_DELEGATIONUID_ERR.name(),
            e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    }
    
    Variant columnSize =  getOptionalSetting("DefaultStringColumnLength", in_requestMap);
    // DefaultStringColumnLength is read as a short. Zero or negative values fall back to
    // VARCHAR_DEFAULT_COLUMN_SIZE with a warning.
    m_definedSettings.put("DefaultStringColumnLength", true);
    if(null != columnSize)
    {
       try
       {
         // A value outside the short range, such as 40000, fails the conversion and reaches the
         // catch block, which also restores the default.
         m_settings.m_stringColumnSize = columnSize.getShort();
         if (0 >= m_settings.m_stringColumnSize || m_settings.m_stringColumnSize > Short.MAX_VALUE)
         {
           m_settings.m_stringColumnSize = HiveCommonJDBC.VARCHAR_DEFAULT_COLUMN_SIZE;
           if (null != getWarningListener())
           {
             getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                               HiveCommonJDBC.HIVE_ERROR,
                                               HiveJDBCMessageKey.CONN_STRINGCOLUMNSIZE_ERR.name(),
                                               new String[] { "Column size value is invalid." }));
           }
         }
       }
       catch(Exception e)
       {
         // A non-short value is not fatal. The default is restored with a warning.
         m_settings.m_stringColumnSize = HiveCommonJDBC.VARCHAR_DEFAULT_COLUMN_SIZE;
         if (null != getWarningListener())
         {
           getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                             HiveCommonJDBC.HIVE_ERROR,
                                             HiveJDBCMessageKey.CONN_STRINGCOLUMNSIZE_ERR.name(),
                                             new String[] { "Column size data type is invalid." }));
         }
       }
    }
    
    Variant asyncPollInterval = getOptionalSetting("AsyncExecPollInterval", in_requestMap);
    // AsyncExecPollInterval must be a positive integer. For example, 0 or -5 reverts to
    // DEFAULT_ASYNC_EXEC_POLL_INTERVAL with a warning.
    m_definedSettings.put("AsyncExecPollInterval", true);
    if(null != asyncPollInterval)
    {
      try
      {
        m_settings.m_asyncExecPollInterval = asyncPollInterval.getInt();
        if(0 >= m_settings.m_asyncExecPollInterval)
        {
          m_settings.m_asyncExecPollInterval = HiveCommonJDBC.DEFAULT_ASYNC_EXEC_POLL_INTERVAL;
          if (null != getWarningListener())
          {
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                              HiveCommonJDBC.HIVE_ERROR,
                                              HiveJDBCMessageKey.CONN_ASYNCEXECPOLLINTERVAL_ERR.name()));
          }
        }
      }
      catch(Exception e)
      {
        m_settings.m_asyncExecPollInterval = HiveCommonJDBC.DEFAULT_ASYNC_EXEC_POLL_INTERVAL;
        if (null != getWarningListener())
        {
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                            HiveCommonJDBC.HIVE_ERROR,
                                            HiveJDBCMessageKey.CONN_ASYNCEXECPOLLINTERVAL_ERR.name()));
        }
      }
    }
    
    Variant waitTimeBeforeClose = getOptionalSetting("FetchEndWaitTime", 
                                                     in_requestMap);
    // FetchEndWaitTime is read as a long with no range check, so 0 or a negative value is kept as
    // given. Only a non-numeric value restores the default.
    m_definedSettings.put("FetchEndWaitTime", true);
    if (null != waitTimeBeforeClose)
    {
      try
      {
        m_settings.m_fetchEndWaitTime = waitTimeBeforeClose.getLong();
      } 
      catch (Exception e)
      {
        m_settings.m_fetchEndWaitTime = HiveCommonJDBC.DEFAULT_FETCH_END_WAIT_TIME;
        if (null != getWarningListener())
        {
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
              HiveCommonJDBC.HIVE_ERROR,
              HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
              new String[] {waitTimeBeforeClose.getString(), "FetchEndWaitTime",
                                            String.valueOf(HiveCommonJDBC.DEFAULT_FETCH_END_WAIT_TIME)}));
        }
      }
    }
    
    // Setting a default socket timeout.
    Variant timeout = getOptionalSetting("SocketTimeOut", in_requestMap);
    // SocketTimeOut is given in seconds. Whether it was present decides below whether the client
    // is reopened with no timeout after login.
    m_definedSettings.put("SocketTimeOut", true);
    if (null != timeout)
    {
      try
      {
        // The value is converted to milliseconds. For example, 30 becomes 30000, and a negative
        // input such as -5 becomes -5000, which is then reset to 0.
        m_settings.m_timeout = timeout.getInt() * 1000; // convert to milliseconds
        // A negative timeout is treated as no timeout (0) rather than as an error.
        if(m_settings.m_timeout < 0)
        {
          m_settings.m_timeout = 0;
          if (null != getWarningListener())
          {
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                              HiveCommonJDBC.HIVE_ERROR,
                                              HiveJDBCMessageKey.CONN_SOCKETTIMEOUT_ERR.name(),
                                              new String[] { "Timeout value cannot be negative."}));
          }
        }
      }
      catch (Exception e)
      {
        m_settings.m_timeout = 0;
        if (null != getWarningListener())
        {
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                            HiveCommonJDBC.HIVE_ERROR,
                                            HiveJDBCMessageKey.CONN_SOCKETTIMEOUT_ERR.name(),
                                            new String[] { "Timeout value must be an integer."}));
        }
      }
    }

    // Set the number of rows fetched per block.
    Variant rowsFetchedPerBlock = getOptionalSetting("RowsFetchedPerBlock",
                                                     in_requestMap);
    // RowsFetchedPerBlock rejects only negative values. Zero passes this check and is kept.
    m_definedSettings.put("RowsFetchedPerBlock", true);
    if (null != rowsFetchedPerBlock)
    {
      try
      {
        m_settings.m_rowsFetchedPerBlock = rowsFetchedPerBlock.getInt();
        // For example, -1 becomes 10000 with a warning, and 0 is stored unchanged.
        if(m_settings.m_rowsFetchedPerBlock < 0)
        {
          m_settings.m_rowsFetchedPerBlock = 10000;
          if (null != getWarningListener())
          {
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                              HiveCommonJDBC.HIVE_ERROR,
                                              HiveJDBCMessageKey.CONN_ROWSFETCHEDPERBLOCK_ERR.name(),
                                              new String[] { "Value of RowsFetchedPerBlock cannot be negative." }));
          }
        }
      }
      catch (Exception e)
      {
        m_settings.m_rowsFetchedPerBlock = 10000;
        if (null != getWarningListener())
        {
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                            HiveCommonJDBC.HIVE_ERROR,
                                            HiveJDBCMessageKey.CONN_ROWSFETCHEDPERBLOCK_ERR.name(),
                                            new String[] { "Value of RowsFetchedPerBlock must be an integer."}));
        }
      }
    }
    
    Variant decimalColumnScale = getOptionalSetting("DecimalColumnScale", 
                                                      in_requestMap);
    // DecimalColumnScale is read as a short and must lie between 0 and 38 inclusive. Anything else
    // reverts to 10 with a warning.
    m_definedSettings.put("DecimalColumnScale", true);
    if (null != decimalColumnScale)
    {
      try
      {
        m_settings.m_decimalColumnScale = decimalColumnScale.getShort();
        // For example, 38 is kept, while 39 and -1 both become 10.
        if(m_settings.m_decimalColumnScale < 0 
            || m_settings.m_decimalColumnScale > 38)
        {
          m_settings.m_decimalColumnScale = 10;
          if (null != getWarningListener())
          {
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                              HiveCommonJDBC.HIVE_ERROR,
                                              HiveJDBCMessageKey.CONN_DECIMALCOLUMNSCALE_ERR.name(),
                                              new String[] { "Value of Decimal Column Scale must be less than 38 and greater or equal to 0." }));
          }
        }
      }
      catch (Exception e)
      {
        m_settings.m_decimalColumnScale = 10;
        if (null != getWarningListener())
        {
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                            HiveCommonJDBC.HIVE_ERROR,
                                            HiveJDBCMessageKey.CONN_DECIMALCOLUMNSCALE_ERR.name(),
                                            new String[] { "Value of Decimal Column Scale must be an integer."}));
        }
      }
    }   
    
    Variant switchCatalogSchemaControl = getOptionalSetting("CatalogSchemaSwitch", in_requestMap);
    // CatalogSchemaSwitch can only turn the branded default off. The value 0 disables it, and any
    // other integer leaves the default unchanged.
    m_definedSettings.put("CatalogSchemaSwitch", true);
    if(null != switchCatalogSchemaControl)
    {
      try
      {
        if (0 == switchCatalogSchemaControl.getInt())
        {
          m_settings.m_switchCataANDSchema = false;
        } 
      } 
      catch (IncorrectTypeException e)
      {
          // This handler comes before the general Exception handler, so a wrongly typed value gets
          // the _TYPE_ message key and any other failure gets the plain one.
          ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                            HiveJDBCMessageKey.CONN_SWITCHCATASCHEMA_TYPE_ERR.name(),
                                              e.getMessage());
          ex.initCause(e);
          throw ex;
      }
      catch (Exception e)
      {
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                              HiveJDBCMessageKey.CONN_SWITCHCATASCHEMA_ERR.name(),
                                              e.getMessage());
        ex.initCause(e);
        throw ex;
      } 
    }
    
    Variant preparedLimitZeroCtl = getOptionalSetting("PreparedMetaLimitZero", in_requestMap);
    // PreparedMetaLimitZero=1 enables the flag and any other integer disables it. As with the
    // catalog switch, a wrong type and other failures throw under different message keys.
    m_definedSettings.put("PreparedMetaLimitZero", true);
    if(null != preparedLimitZeroCtl)
    {
      try
      {
        if (1 == preparedLimitZeroCtl.getInt())
        {
          m_settings.m_preparedStmtGetMetadataLimitZero = true;
        } 
        else
        {
          m_settings.m_preparedStmtGetMetadataLimitZero = false;
        }
      } 
      catch (IncorrectTypeException e)
      {
          ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                            HiveJDBCMessageKey.CONN_PREPAREDMETALIMITZERO_TYPE_ERR.name(),
                                              e.getMessage());
          ex.initCause(e);
          throw ex;
      }
      catch (Exception e)
      {
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                              HiveJDBCMessageKey.CONN_PREPAREDMETALIMITZERO_ERR.name(),
                                              e.getMessage());
        ex.initCause(e);
        throw ex;
      } 
    }
        
      Variant lowerCaseResultSetColumnName = getOptionalSetting("LowerCaseResultSetColumnName", in_requestMap);
      // LowerCaseResultSetColumnName=1 lowercases result-set column names, and other integers
      // disable it. A non-integer is not fatal: it keeps lowercasing on and posts a warning.
      m_definedSettings.put("LowerCaseResultSetColumnName", true);
      if(null != lowerCaseResultSetColumnName)
      {
        try
        {
          if (1 == lowerCaseResultSetColumnName.getInt())
          {
            m_settings.m_lowercaseColumnNameAliase = true;
          } 
          else
          {
            m_settings.m_lowercaseColumnNameAliase = false;
          }
        } 
        catch (Exception e)
        {
          m_settings.m_lowercaseColumnNameAliase = true;
          if (null != getWarningListener())
          {
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                         HiveCommonJDBC.HIVE_ERROR,
                                                         HiveJDBCMessageKey.CONN_LOWERCASE_COLUMNNAME_ALIASE_ERROR.name()));
          }
        }
      }
      
      Variant pushdownCatalogFunctionFilters = getOptionalSetting("PushdownCatalogFunctionFilters", in_requestMap);
      // PushdownCatalogFunctionFilters=1 enables pushdown and other integers disable it. A
      // non-integer restores true.
      m_definedSettings.put("PushdownCatalogFunctionFilters", true);
      if(null != pushdownCatalogFunctionFilters)
      {
        try
        {
          if (1 == pushdownCatalogFunctionFilters.getInt())
          {
            m_settings.m_pushdownCatalogFunctionFilters = true;
          } 
          else
          {
            m_settings.m_pushdownCatalogFunctionFilters = false;
          }
        } 
        catch (Exception e)
        {
          m_settings.m_pushdownCatalogFunctionFilters = true;
          // This warning is posted without first checking getWarningListener for null, unlike the
          // other warnings in this method.
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                                       HiveCommonJDBC.HIVE_ERROR,
                                                       HiveJDBCMessageKey.CONN_PUSHDOWN_CATALOG_FUNCTION_FILTERS_ERROR.name()));
        }
      }
      
      Variant controlStripCatalogName = getOptionalSetting("StripCatalogName", in_requestMap);
      // StripCatalogName=0 disables stripping only when native queries are off. Any other integer
      // leaves stripping on.
      m_definedSettings.put("StripCatalogName", true);
      if(null != controlStripCatalogName)
      {
        try
        {
          // For example, StripCatalogName=0 with UseNativeQuery=1 still strips catalog names.
          if (0 == controlStripCatalogName.getInt() 
              && !m_settings.m_useNativeQuery)
          {
            m_settings.m_stripCatalogName = false;
          } 
        } 
        catch (IncorrectTypeException e)
        {
          ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                            HiveJDBCMessageKey.CONN_STRIPCATALOGNAME_TYPE_ERR.name(),
                                              e.getMessage());
          ex.initCause(e);
          throw ex;
        }
        catch (Exception e)
        {
          ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                                HiveJDBCMessageKey.CONN_STRIPCATALOGNAME_ERR.name(),
                                                e.getMessage());
          ex.initCause(e);
          throw ex;
        } 
      }
      
      // This runs after StripCatalogName, so an enabled catalog/schema switch always wins and
      // turns stripping off.
      if (m_settings.m_switchCataANDSchema)
      {
        m_settings.m_stripCatalogName = false;
      }
      
      // Check if we should use Kerberos authentication credential from client side
      Variant gssCredentialUUID = getOptionalSetting("userGSSCredentialID", in_requestMap);
      // userGSSCredentialID is a key into the shared HiveCommonGSSCredentialMap. When the key has
      // an entry, that credential is used for Kerberos.
      m_definedSettings.put("userGSSCredentialID", true);
      if(null != gssCredentialUUID)
      {
        // An ID with no entry is ignored silently, and the connection proceeds without a
        // client-side credential.
        GSSCredential userGSSCreds = HiveCommonGSSCredentialMap.get(gssCredentialUUID.getString());
        if(null != userGSSCreds)
        {
          // The entry is removed right after it is taken, so each registered credential can be
          // used by only one connection.
          m_settings.m_userGSSCredential = userGSSCreds;
          
          // We clear the GSS Credential from the memory mapping to prevent memory leaks.
          HiveCommonGSSCredentialMap.remove(gssCredentialUUID.getString());
        }
      }
      
      // The custom coercion map defaults to on. UseCustomTypeCoercionMap=1 keeps it on, other
      // integers turn it off, and a non-integer throws a configuration error.
      m_settings.m_useCustomCoercionMap = true;
      Variant coercionProperty = getOptionalSetting("UseCustomTypeCoercionMap", in_requestMap);
      m_definedSettings.put("UseCustomTypeCoercionMap", true);
      if(null != coercionProperty)
      {
        try
        {
          m_settings.m_useCustomCoercionMap = (1 == coercionProperty.getInt()) ? true : false;
        }
        catch (Exception e)
        {
          // Only 0 and 1 are acceptable values for the UseCustomTypeCoercionMap option. 
          // Otherwise an ErrorException is thrown.
          ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                            HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                                            new String[] { "UseCustomTypeCoercionMap", coercionProperty.getString(), "0 , 1" }
                                            );
          ex.initCause(e);
          throw ex;
        }
      }
      
      //Set any settings specific to the implementation.
      setDriverSpecificSettings();
      
      //Here we take care of the login timeout situation
      int originalTimeout = m_settings.m_timeout;
      // The login timeout is given in seconds and compared in milliseconds. For example, 10
      // seconds becomes 10000.
      int loginTimeoutWithMilli = in_loginTimeoutSeconds * 1000;
      boolean setTimeoutForLoginTimeout = false;
      // The first client is opened with the login timeout when that timeout is enabled and it is
      // stricter than the socket timeout, or when there is no socket timeout. For example,
      // SocketTimeOut=60 (60000) with a 10-second login uses 10000. SocketTimeOut=5 (5000) keeps
      // 5000.
      if(LOGIN_TIMEOUT_DISABLED != in_loginTimeoutSeconds && 
          (0 == originalTimeout || originalTimeout > loginTimeoutWithMilli))
      {
        setTimeoutForLoginTimeout = true;
        m_settings.m_timeout = loginTimeoutWithMilli;
      }
      
      //Generate the factory for clients, and create an appropriate client
      IHiveClientFactory clientFactory = 
              ((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).getClientFactory();
      // The factory comes from the driver singleton. Opening this client is the step the login
      // timeout guards.
      m_hiveClient = clientFactory.createClient(m_settings, m_log, 
                                                getWarningListener());
      
      /*
       * When the socket timeout is not explicitly set, the connection must be
       * opened over the underlying socket with an "INFINITE" (=0) timeout. The way we
       * ensure that is that we recreate the client, with no timeout set, if we've 
       * opened the connection with a timeout greater than 0. 
       */
      m_settings.m_timeout = originalTimeout;
      // The socket timeout is restored before deciding whether to reopen. This branch runs only
      // when SocketTimeOut was absent but m_timeout is non-zero, which is possible only if
      // setDriverSpecificSettings set it. The client is then reopened with 0, an unlimited
      // timeout.
      if (null == timeout && 0 != m_settings.m_timeout)
      {
        // The session opened with the login timeout is closed before it is replaced.
        m_hiveClient.closeSession();
        m_settings.m_timeout = 0;
        m_hiveClient = clientFactory.createClient(m_settings, m_log,
                                                  getWarningListener());
      }
      
      //Now that login timeout parameters are applied, should recreate the client to make sure the right timeout value is set
      else if (setTimeoutForLoginTimeout == true)
      {
        // The client was opened with the shorter login timeout, so it is reopened with the
        // restored timeout. For example, SocketTimeOut=60 with a 10-second login reopens at 60000,
        // and no SocketTimeOut reopens at 0.
        m_hiveClient.closeSession();
        m_hiveClient = clientFactory.createClient(m_settings, m_log,
                                                  getWarningListener());
      }

      // With ZooKeeper discovery, Port is not passed on to the server.
      if (null != zookeeperEndPoints)
      {
        // With ZooKeeper, Port was never marked consumed, so it is marked here. The loop below
        // would otherwise send a supplied Port to the server as a SET statement.
        m_definedSettings.put("Port", true);
      }
      
      // In case we have any unrecognized connection parameters, we try to send those directly as queries to the server as SETs
      // Here we build a map of any parameters that are unrecognized, or not previously used and try to set the values on the server
      Map<String,String> lostParameters = new TreeMap<String,String>();
      
      // Copy into the TreeMap
      for (Iterator<String> iter = in_requestMap.getKeysIterator(); iter.hasNext();)
      {
        // Keys are compared against m_definedSettings without regard to case. The logging and
        // locale keys are excluded by exact, case-sensitive comparison.
        String key = iter.next();
        
        // Skip parameters already handled and the driver's logging/locale parameters
        if (!m_definedSettings.containsKey(key) && 
            !key.equals("DriverLocale") &&
            !key.equals("LogLevel") &&
            !key.equals("LogPath") &&
            !key.equals("LogNamespace")
           )
        {
          // The TreeMap here uses natural, case-sensitive order, so the SET statements run in
          // sorted key order.
          lostParameters.put(key, in_requestMap.getProperty(key).getString());
        }
      }
      
      // Logs every forwarded key and value at debug level before any SET runs.
      LogUtilities.logDebug(lostParameters.toString(), m_log);
      
      for (String param : lostParameters.keySet())
      {
        // For example, a leftover key foo with value 1 becomes the statement "SET foo=1". The
        // value is inserted unquoted, exactly as given.
        String setstring = "SET " + param + "=" + lostParameters.get(param);
        try
        {
          // A SET the server rejects does not fail the connection. The error's message key and
          // parameters are reposted as a warning.
          m_hiveClient.executeUpdate(setstring,null);
        }
        catch(ErrorException e)
        {
          if (null != getWarningListener())
          {
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                         HiveCommonJDBC.HIVE_ERROR,
                                         e.getMessageKeyOrText(),
                                         e.getMessageParams()));
          }
        }
      }
      
      // Set the table name column index for the respective platforms
      m_settings.m_tableNameColIndex = 
          m_settings.m_platformVersionUtils.getTableNameColIndex(m_settings.m_serverVersion);
      // Both SHOW TABLES column indices are taken from the platform utilities for the server
      // version at this point, after the client has been created. The explicit settings below can
      // override them.
      m_settings.m_isTemporaryColIndex =
          m_settings.m_platformVersionUtils.getIsTemporaryColIndex(m_settings.m_serverVersion);
      
      // Allow command to set it explicitly
      Variant tableNameColIndex = getOptionalSetting("ShowTablesTableNameColIdx", in_requestMap);
      if (null != tableNameColIndex)
      {
        try
        {
          int tncolIdx = tableNameColIndex.getInt();
          // Only non-negative indices override the platform value. For example, -1 keeps the
          // platform's index.
          m_settings.m_tableNameColIndex = (0 <= tncolIdx) ? tncolIdx : m_settings.m_tableNameColIndex;
        }
        catch (Exception e)
        {
          // A non-integer index keeps the platform value. The warning is posted without a null
          // check on the listener.
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 
                                                       HiveCommonJDBC.HIVE_ERROR, 
                                                       HiveJDBCMessageKey.CONN_SHOW_TABLES_TABLE_NAME_COL_IDX.name()));
        } 
      }
      
      // Allow command to set it explicitly
      Variant isTemporaryColIndex = getOptionalSetting("ShowTablesIsTempTableColIdx", in_requestMap);
      if (null != isTemporaryColIndex)
      {
        try
        {
          int itcolIdx = isTemporaryColIndex.getInt();
          // Same rule as the table-name index: values of 0 or more override, and negative values
          // keep the platform value.
          m_settings.m_isTemporaryColIndex = (0 <= itcolIdx) ? itcolIdx :  m_settings.m_isTemporaryColIndex;
        }
        catch (Exception e)
        {
          getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 
                                                       HiveCommonJDBC.HIVE_ERROR, 
                                                       HiveJDBCMessageKey.CONN_SHOW_TABLES_IS_TEMP_TABLE_COL_IDX.name()));
        } 
      }
  }


  /**
   * Turns socket-level timeouts found deep in a Thrift failure into a login-timeout error with
   * DIAG_CONN_TIMEOUT_EXPIRED. Every other exception, and any TimeoutException, goes to the
   * superclass handler unchanged.
   */
  @Override
  public void handleException(Exception ex) throws ErrorException
  {
    // A TimeoutException comes from the login timeout itself, so its cause chain is not inspected.
    if(null != ex && (!(ex instanceof TimeoutException)))
    {
        //Perform exception chain inspection only if the given exception instance was not thrown because of
        //login timeout
        Throwable topCause = ex.getCause();
        // The expected chain is exactly ex, then an ErrorException, then a TTransportException,
        // then the root cause. Any other shape skips the conversion.
        if(null != topCause && topCause instanceof ErrorException)
        {
          Throwable thriftCauseEx = topCause.getCause();
          if(null != thriftCauseEx && thriftCauseEx instanceof TTransportException)
          {
            Throwable fundamentalCause = thriftCauseEx.getCause();
            if(null != fundamentalCause)
            {
              // A SocketTimeoutException means a read timed out. The Thrift exception's message is
              // passed along, or "Unknown" if it has none.
              if(fundamentalCause instanceof SocketTimeoutException)
              {
                //Socket read timeout
                ErrorException errEx = new ErrorException(DiagState.DIAG_CONN_TIMEOUT_EXPIRED,
                                                          DSDriver.COMMON_ERROR,
                                                          CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(),
                                                          new String[] { (null != thriftCauseEx.getMessage()) ? 
                                                                          thriftCauseEx.getMessage() : "Unknown" });
                errEx.initCause(thriftCauseEx);
                throw errEx;
              }
              else if (fundamentalCause instanceof ConnectException)
              {
                String connExMessage = fundamentalCause.getMessage();
                // A ConnectException counts as a timeout only if its message contains "connection
                // timed out", compared in lowercase. Other connect failures, such as a refused
                // connection, fall through to the superclass.
                if (null != connExMessage && 
                      connExMessage.toLowerCase().contains("connection timed out"))
                {
                  //Socket connection timeout
                  ErrorException errEx = new ErrorException(DiagState.DIAG_CONN_TIMEOUT_EXPIRED,
                                                            DSDriver.COMMON_ERROR,
                                                            CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(),
                                                            new String[] { (null != thriftCauseEx.getMessage()) ? 
                                                                            thriftCauseEx.getMessage() : "Unknown" });
                  errEx.initCause(thriftCauseEx);
                  throw errEx;
                }
              }
            }
          }
        }
    }
    // Reached for every case not converted above, including a null exception.
    super.handleException(ex);
  }
  /**
   * Called in establishConnection right after m_settings is created and before any property is
   * read. The defaults assigned just after the call, such as m_port, m_timeout and m_authMech,
   * overwrite any value this hook gave those same fields.
   */
  protected abstract void setImplementationDefaultSettings();

  /**
   * Sets driver specific connection settings.
   */
  protected void setDriverSpecificSettings()
  {
    // Do nothing by default.
  }

  /**
   * Used once per establishConnection to validate the license, after DatabaseType is read and
   * before every other property.
   */
  protected abstract ProductInfoHandler getProductInfoHandler();


  /**
   * Determine whether a user specified authentication mechanism is possible
   * with the existing transport protocol in settings
   *
   * @param in_settingsMap
   *    The connection settings holding the transport mode and authentication mechanism
   *
   * @return boolean
   */
  
  protected boolean isAuthMechValid(HiveJDBCSettings in_settingsMap)
  {
    // Allowed pairs: BINARY accepts NOAUTH or UIDPWD, HTTP accepts only UIDPWD, and SASL accepts
    // SASL_KERBEROS, SASL_PLAIN_UID or UIDPWD. For example, HTTP with NOAUTH returns false.
    switch (in_settingsMap.m_transportMode)
    {
      case BINARY:
        return (AuthMech.NOAUTH == in_settingsMap.m_authMech 
                || AuthMech.UIDPWD == in_settingsMap.m_authMech);

      case HTTP:
        return (AuthMech.UIDPWD == in_settingsMap.m_authMech);

      case SASL:
        return (AuthMech.SASL_KERBEROS == in_settingsMap.m_authMech
                || AuthMech.SASL_PLAIN_UID == in_settingsMap.m_authMech
                || AuthMech.UIDPWD == in_settingsMap.m_authMech);

      // Any transport mode not listed is treated as incompatible with every mechanism.
      default:
        return false;
    }
  }

  /**
   * The parsing depends on m_settings, so establishConnection must have run first.
   */
  @Override
  public String toNativeSQL(final String in_sql)
  {
    LogUtilities.logFunctionEntrance(getConnectionLog(), in_sql);
    // Whether query comment hints are kept depends on whether the platform supports them for the
    // connected server version.
    return ParseQueryUtils.parseCommentsOnSingleQuery(in_sql, m_settings.m_platformVersionUtils.supportsQueryCommentHints(m_settings.m_serverVersion));
  }
  
  /**
   * Each statement receives the request map stored by establishConnection, which is null before a
   * connection has been established.
   */
  @Override
  public IStatement createStatement() throws ErrorException
  {
    LogUtilities.logFunctionEntrance(getConnectionLog());
    return new HiveJDBCStatement(this, m_requestMap);
  }
  
  @Override
  public void disconnect() throws ErrorException
  {
    LogUtilities.logFunctionEntrance(getConnectionLog());

    // Safe to call before establishConnection: with no client, nothing is closed.
    if (null != m_hiveClient)
    {
      m_hiveClient.closeSession();
    }
  }
  
  /**
   * Parses the few properties that feed the subclass hook (AuthMech, HiveServerType, ssl,
   * transportMode and zk) into a fresh settings object. It then passes each fixed setting to the
   * verify helpers with the response map, and finally hands everything to the overridable hook.
   */
  @Override
  public ConnSettingResponseMap updateConnectionSettings(
      ConnSettingRequestMap in_properties) throws ErrorException
  {
    LogUtilities.logFunctionEntrance(getConnectionLog());

    // A new settings object is used, so only the fields parsed here are set. Every other field
    // keeps the HiveJDBCSettings default rather than the live connection's value.
    HiveJDBCSettings newSettings = new HiveJDBCSettings();
    ConnSettingResponseMap responseMap = new ConnSettingResponseMap();
    Variant authMech = getOptionalSetting("AuthMech", in_properties);
    if (null != authMech)
    {
      try
      {
        // As in establishConnection, the value indexes AuthMech.values(). Unlike there, the
        // SSL-bearing values are not split here, and an out-of-range value is ignored.
        if(authMech.getInt() < AuthMech.values().length && authMech.getInt() >= 0)
        {
          newSettings.m_authMech = AuthMech.values()[authMech.getInt()];
        }
      }
      catch (Exception e)
      {
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_CONF_ERROR.toString(),
                e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    }
    
    // Only 1 and 2 are mapped, the same as in establishConnection. Other integers leave the field
    // unset.
    Variant serverType = getOptionalSetting("HiveServerType", in_properties);
    if (null != serverType)
    {
      try
      {
        // HiveServer Type.
        if (1 == serverType.getInt())
        {
          newSettings.m_hiveServerType = HiveServerType.HiveServer1;
        }
        else if (2 == serverType.getInt())
        {
          newSettings.m_hiveServerType = HiveServerType.HiveServer2;
        }
      }
      catch (Exception e)
      {
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_HIVESERVERTYPE_ERR.name(),
            e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    }
    
    Variant useSSL = getOptionalSetting("ssl", in_properties);
    // This marks ssl as consumed in the live connection's map, not in newSettings.
    m_definedSettings.put("ssl", true);
    if (null != useSSL)
    {
      try
      {
        if (1 == useSSL.getInt())
        {
          newSettings.m_enableSSL = true;
        }
        else
        {
          newSettings.m_enableSSL = false;
        }
      }
      catch (Exception e)
      {
        ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_CONF_ERROR.name(), new String[] { "ssl", useSSL.getString(), "0 , 1" });
        ex.initCause(e);
        throw ex;
      }
    }
    
    // Unlike establishConnection, "http" is not checked against server support, and any
    // unrecognised name, including "sasl", maps to SASL.
    Variant transportProtocol = getOptionalSetting("transportMode", in_properties);
    if (null != transportProtocol)
    {
      String transport = transportProtocol.getString(); 
      if(transport.equalsIgnoreCase("http"))
      {
        newSettings.m_transportMode = TransportMode.HTTP;
      } 
      else if (transport.equalsIgnoreCase("binary"))
      {
        newSettings.m_transportMode = TransportMode.BINARY;
      } 
      else
      {
        newSettings.m_transportMode = TransportMode.SASL;
      }
    }
    
    // Only the presence of zk matters here. The endpoint list itself is not parsed.
    if (null != getOptionalSetting("zk", in_properties))
    {
      newSettings.m_dynamicServerDiscovery = true;
    }
    else
    {
      newSettings.m_dynamicServerDiscovery = false;
    }

    // Required settings that cannot change.
    verifyRequiredSetting("DatabaseType", in_properties, responseMap);
    
    // Optional settings that cannot change for this version of the driver.
    verifyOptionalSetting("DefaultStringColumnLength", in_properties, responseMap);
    verifyOptionalSetting("AsyncExecPollInterval", in_properties ,responseMap);
    verifyOptionalSetting("RowsFetchedPerBlock", in_properties, responseMap);
    verifyOptionalSetting("AuthMech", in_properties, responseMap);
    verifyOptionalSetting("SocketTimeOut", in_properties, responseMap);
    verifyOptionalSetting("DelegationUID", in_properties, responseMap);
    verifyOptionalSetting("ConnSchema", in_properties, responseMap);
    verifyOptionalSetting("ssl", in_properties, responseMap);
    verifyOptionalSetting("CatalogSchemaSwitch", in_properties, responseMap);
    verifyOptionalSetting("PreparedMetaLimitZero", in_properties, responseMap);
    verifyOptionalSetting("UseNativeQuery", in_properties, responseMap);
    verifyOptionalSetting("UseCustomTypeCoercionMap", in_properties, responseMap);
    verifyOptionalSetting("StripCatalogName", in_properties, responseMap);
    
    // The subclass hook receives the parsed settings, the raw properties and the response map that
    // already holds the verification results.
    return updateConnectionSettings(newSettings, in_properties, responseMap);
  }

  /**
   * Implementation specific hook to handle settings
   * Precondition: The new settings (including the optional ones) specified by the user are valid
   * 
   * @param in_newSettings
   * 	Newly specified settings by the user
   * @param in_properties
   *    Map of all connection settings provided by the user
   * @param io_responseMap
   * 	Response map to update with validation errors from implementation
   * @return the response map
   */
  public ConnSettingResponseMap updateConnectionSettings(HiveJDBCSettings in_newSettings,
                                                         ConnSettingRequestMap in_properties,
                                                         ConnSettingResponseMap io_responseMap)
  {
    // By default nothing else is checked and the response map is returned unchanged.
    return io_responseMap;
  }

  /**
   * Null until establishConnection has created the client. It may refer to a reopened client if
   * the login-timeout step replaced the first one.
   */
  public IHiveClient getHiveClient()
  {
    return m_hiveClient;
  }

  /**
   * Null until establishConnection runs. Each call to establishConnection replaces it with a new
   * object.
   */
  public HiveJDBCSettings getSettings()
  {
    return m_settings;
  }
  
  /**
   * The pool is created in the constructor and shut down by close, so tasks can be submitted only
   * in between.
   */
  public ExecutorService getThreadPool() 
  {
    return m_threadPool;
  }

  /**
   * Sets fixed DSI connection properties in the constructor. Any failure while setting one is
   * rethrown as a general exception keyed CONN_DEFAULT_PROP_SETTING_ERR.
   */
  private void setDefaultProperties() throws ErrorException
  {
    try
    {
      setProperty(101, new Variant(Variant.TYPE_STRING, "ImpalaJDBC"));

      setProperty(DSI_CONN_SCHEMA_TERM, new Variant(Variant.TYPE_STRING, "User"));

      // The catalog name is taken from the driver singleton, so the driver instance must exist
      // before any connection is constructed.
      setProperty(DSI_CONN_CATALOG_NAME, new Variant(Variant.TYPE_STRING,
                                  ((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).getCatalogName()));

      // Backticks are reported as the identifier quote character.
      setProperty(DSI_CONN_IDENTIFIER_QUOTE_CHAR, new Variant(Variant.TYPE_STRING, "`"));

      setProperty(66, new Variant(2, '\u0080'));

      setProperty(68, new Variant(2, '\u0080'));

      setProperty(76, new Variant(2, '\u0080'));

      setProperty(81, new Variant(2, '\u0080'));
      setProperty(83, new Variant(2, '\u0080'));
      setProperty(80, new Variant(Variant.TYPE_STRING, "N"));
    }
    catch (Exception e)
    {
      // Only the original message is kept: the exception is not attached as a cause here.
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.CONN_DEFAULT_PROP_SETTING_ERR.name(),
                                e.getMessage());
    }
  }
}
