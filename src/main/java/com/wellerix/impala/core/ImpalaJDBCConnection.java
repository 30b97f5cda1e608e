/*
 * Impala connection built on the shared Hive connection class. Connecting runs the base
 * establishConnection first, then reads two optional integer flags, OptimizedInsert and
 * SupportTimeOnlyTimestamp, into m_settings. Each flag defaults to true, and an unexpected value
 * posts a warning instead of failing the connection. updateConnectionSettings decides which keys
 * the request must or may contain, based on the server type and authentication mechanism, and
 * changes initSettings in place along the way. The other overrides supply platform defaults,
 * product information, a string column size and a per-connection logger built on first use.
 */
package com.wellerix.impala.core;

import com.wellerix.dsi.core.impl.DSILogger;
import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.HiveServerType;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.jdbc.common.ProductInfoHandler;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;

public class ImpalaJDBCConnection extends HiveJDBCCommonConnection
{

  public ImpalaJDBCConnection(IEnvironment environment) throws ErrorException
  {
    super(environment);

    // getConnectionLog builds the logger on demand while m_log is still null, so this entry log
    // always has a logger to write to.
    LogUtilities.logFunctionEntrance(getConnectionLog(), environment);
  }

  @Override
  public void establishConnection(ConnSettingRequestMap connectionSettings, int timeout) throws ErrorException
  {
    // The base connection runs first. The two flags below are then set to their defaults
    // unconditionally, so any value the base call left in them is overwritten.
    super.establishConnection(connectionSettings, timeout);

    //Initialize boolean values before parsing the connection settings
    //default to true.
    m_settings.m_optimizedInsert = true;
    
    //Parse any optional connection settings here
    
    Variant optimizedInsert = getOptionalSetting("OptimizedInsert", connectionSettings);
    // A missing key keeps the true default. Otherwise 1 gives true and 0 gives false, while any
    // other integer, for example 2, only posts a warning and leaves true in place.
    if(null != optimizedInsert)
    {
        try{
            if (1 == optimizedInsert.getInt()){
                m_settings.m_optimizedInsert = true;
            }else if (0 == optimizedInsert.getInt()){
                m_settings.m_optimizedInsert = false;
            }else{
                getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.CONN_INVALID_OPTIMIZED_INSERT_ERROR.name()));
            }
        }catch(Exception e){
            // If getInt throws, for example because the value is not an integer, the flag is
            // forced back to true and the same invalid-value warning is posted as for an
            // out-of-range number.
            m_settings.m_optimizedInsert = true;
            getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.CONN_INVALID_OPTIMIZED_INSERT_ERROR.name()));
        }
    }

    //Initialize supporting time only timestamp value before parsing parameters
    //default to true.
    m_settings.m_supportTimeOnlyTimestamp = true;

    // Same pattern as OptimizedInsert, except that only 0 is tested to switch the feature off.
    Variant supportTimeOnlyTimestamp = getOptionalSetting("SupportTimeOnlyTimestamp", connectionSettings);
    if(null != supportTimeOnlyTimestamp)
    {
          try
          {
              // 1 keeps the true default; any other integer keeps it too but posts a type warning. A
              // value that fails to parse posts a different message key.
              if (0 == supportTimeOnlyTimestamp.getInt())
              { 
                  m_settings.m_supportTimeOnlyTimestamp = false;
              }
              else if (1 != supportTimeOnlyTimestamp.getInt())
              {
                  getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.CONN_SUPPORT_TIME_ONLY_TIMESTAMP_TYPE_ERR.name()));
              }
          }
          catch(Exception e)
          {
              m_settings.m_supportTimeOnlyTimestamp = true;
              getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.CONN_SUPPORT_TIME_ONLY_TIMESTAMP_ERR.name()));
          }
      }
  }

  /**
  * {@inheritDoc}
  */
  @Override
  protected void setImplementationDefaultSettings()
  {
    // Fills the platform-specific fields of m_settings: the version utility object, a default user
    // id, the delegation user property key and the catalog name.
    m_settings.m_platformVersionUtils = new ImpalaJDBCServerVersionUtils();
    m_settings.m_platformDefaultUID = "impala";
    m_settings.m_platformDelegationUIDPropertyKey = "impala.doas.user";
    m_settings.m_platformCatalog = "Impala";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProductInfoHandler getProductInfoHandler()
  {
    // A new handler is built on each call from a license file name and a product display name.
    return new ProductInfoHandler(
        "SimbaClouderaImpalaJDBCDriver.lic",
        "Simba Cloudera Impala JDBC Driver");
  }


  @Override
  public ILogger getConnectionLog()
  {
    if (null == m_log)
    {
      // Created once per connection object. The name carries s_connectionID, and the locale is
      // read only at creation, so later calls return the same logger unchanged.
      m_log = new DSILogger("Impala_connection_" + Integer.toString(s_connectionID));
      m_log.setLocale(getLocale());
    }
    return m_log;
  }

  /**
   * Short.MAX_VALUE is 32767, so that is the size reported for string columns.
   */
  @Override
  protected void setDriverSpecificSettings()
  {
    /**
     * The column size reported for string columns is Short.MAX_VALUE bytes.
     */
    m_settings.m_stringColumnSize = Short.MAX_VALUE;
  }

  /**
   * Returns the same responseSettings object it was given, after the verify calls have added the
   * checked keys to it; initSettings is also changed in place.
   */
  @Override
  public ConnSettingResponseMap updateConnectionSettings(
      HiveJDBCSettings initSettings,
      ConnSettingRequestMap requestSettings,
      ConnSettingResponseMap responseSettings)
  {
    //Verifies the platform-specific settings that the driver needs to authenticate
    //the connection, depending on the selected authentication mechanism.
    //
    boolean platformAuthSpecified = false;

    //Add in the optional LowerCaseResultSetColumnName field
    verifyOptionalSetting("LowerCaseResultSetColumnName", requestSettings, responseSettings);

    //Barebones connection settings
    verifyRequiredSetting("Host", requestSettings, responseSettings);
    verifyRequiredSetting("Port", requestSettings, responseSettings);
    verifyRequiredSetting("HiveServerType", requestSettings, responseSettings);

    //Add the connection settings for controlling behavior specific to Impala JDBC driver
    verifyOptionalSetting("OptimizedInsert", requestSettings, responseSettings);
    verifyOptionalSetting("UseSasl", requestSettings, responseSettings);
    verifyOptionalSetting("SupportTimeOnlyTimestamp", requestSettings, responseSettings);

    // Records whether the caller chose a mechanism before the NOAUTH default is applied. When it
    // did, the credential keys below become required instead of optional; with no mechanism set,
    // the result is NOAUTH and the flag stays false.
    if(null == initSettings.m_authMech)
    {
      initSettings.m_authMech = AuthMech.NOAUTH;
    }
    else
    {
      platformAuthSpecified = true;
    }

    // All authentication and SSL checks apply only to HiveServer2. For any other server type, only
    // the keys verified above are checked.
    if(HiveServerType.HiveServer2 == initSettings.m_hiveServerType)
    {
      //No authentication over SSL enables SSL
      if(AuthMech.NOAUTH_SSL == initSettings.m_authMech)
      {
        initSettings.m_enableSSL = true;
      }

      //Check if an SSL auth mechanism was specified, and parse it accordingly
      if(AuthMech.SASL_PLAIN_UIDPWD_SSL == initSettings.m_authMech)
      {
        // This rewrite must stay above the UIDPWD check that follows, which then also verifies UID
        // and PWD for this mechanism. SSL is already on at this point, so the SSL keys are checked
        // further down.
        initSettings.m_enableSSL = true;

        //SASL plain UID/PWD over SSL is handled as UID/PWD with SSL enabled
        initSettings.m_authMech = AuthMech.UIDPWD;
      }

      if(AuthMech.UIDPWD == initSettings.m_authMech)
      {
        if(platformAuthSpecified)
        {
          verifyRequiredSetting("UID", requestSettings, responseSettings);
          verifyRequiredSetting("PWD", requestSettings, responseSettings);
        }
        else
        {
          verifyOptionalSetting("UID", requestSettings, responseSettings);
          verifyOptionalSetting("PWD", requestSettings, responseSettings);
        }
      }

      if(AuthMech.SASL_PLAIN_UID == initSettings.m_authMech)
      {
        if(platformAuthSpecified)
        {
          verifyRequiredSetting("UID", requestSettings, responseSettings);
        }
        else
        {
          verifyOptionalSetting("UID", requestSettings, responseSettings);
        }
      } //Kerberos connection settings

      // Kerberos needs the host FQDN and service name whether or not the caller specified the
      // mechanism; the realm and auth type stay optional.
      if(AuthMech.SASL_KERBEROS == initSettings.m_authMech)
      {
        verifyOptionalSetting("KrbRealm", requestSettings, responseSettings);
        verifyRequiredSetting("KrbHostFQDN", requestSettings, responseSettings);
        verifyRequiredSetting("KrbServiceName", requestSettings, responseSettings);
        verifyOptionalSetting("krbAuthType", requestSettings, responseSettings);
      }

      //Add the connection settings for controlling SSL connection.
      if(initSettings.m_enableSSL)
      {
        // Reached when m_enableSSL was already true in initSettings or was set by one of the two
        // SSL mechanisms above. Every SSL key is optional.
        verifyOptionalSetting("SSLKeyStore", requestSettings, responseSettings);
        verifyOptionalSetting("SSLKeyStorePwd", requestSettings, responseSettings);
        verifyOptionalSetting("SSLTrustStore", requestSettings, responseSettings);
        verifyOptionalSetting("SSLTrustStorePwd", requestSettings, responseSettings);
        verifyOptionalSetting("AllowSelfSignedCerts", requestSettings, responseSettings);
        verifyOptionalSetting("CAIssuedCertNamesMismatch", requestSettings, responseSettings);
      }
    }

    return responseSettings;
  }
}
