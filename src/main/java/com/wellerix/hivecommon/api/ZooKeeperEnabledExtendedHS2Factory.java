package com.wellerix.hivecommon.api;

import com.wellerix.exceptions.ExceptionConverter;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Factory class to create the Zookeeper Enabled ExtendedHiveClient (a wrapper class for the Enabled HiveServer2 client Thrift bindings).
 *
 */
public class ZooKeeperEnabledExtendedHS2Factory extends HiveServer2ClientFactory
{
    
    //ZooKeeper URIs are expected to be in the format:
    // ip:port/namespace
    public static final String PARSEING_REGEX = "(.+):(\\d+)(.*)";

    //index of the parsed ip of server:port/namespace. 
    public static final int IP_INDEX = 1;
    
    //index of the parsed port of server:port/namespace. 
    public static final int PORT_INDEX = 2;
    
    //index of the parsed namespace of server:port/namespace. 
    public static final int NAMESPACE_INDEX = 3;

    /*
     * @see IHiveClientFactory#createClient(HiveJDBCSettings, ILogger, IWarningListener)
     */
    @Override
    public IHiveClient createClient(HiveJDBCSettings jdbcSettings, ILogger log,
            IWarningListener warningListener) throws ErrorException
    {

        // The connection is tried against servers discovered through ZooKeeper. The first
        // HiveServer2 instance that yields a transport is used.
        ZookeeperDynamicDiscovery zookeeperDiscovery = new ZookeeperDynamicDiscovery();
        TTransport transport = null;

        //StringBuilder for failures attempting to connect sequentially to returned Hiveserver instances
        StringBuilder hiveServerConnectionFailures = new StringBuilder();
        if (jdbcSettings.m_dynamicServerDiscovery)
        {
            /*Dynamic Hiveserver discovery was enabled*/
            try
            {

                /*
                 * Each ZooKeeper URI is tried in turn; a failed ZooKeeper lookup
                 * moves on to the next URI.
                 */
                for (String zookeeperURI : jdbcSettings.m_zooKeeperServers)
                {
                    //parsed fields are expected to be IP:port followed by an optional namespace.
                    Matcher zookeeperURIFields = Pattern.compile(PARSEING_REGEX).matcher(zookeeperURI);

                    
                    // URIs that do not match are skipped without a message. For example,
                    // "zk1:2181/hiveserver2" gives host "zk1", port 2181 and namespace
                    // "/hiveserver2", while "zk1:2181" gives an empty namespace.
                    if (zookeeperURIFields.matches())
                    {
                        //boolean to indicate whether the lookup on this ZooKeeper instance has succeeded
                        boolean zooKeeperLookupCompleted = false; 
                        String zookeeperHost = zookeeperURIFields.group(IP_INDEX);
                        int zookeeperPort = Integer.parseInt(zookeeperURIFields.group(PORT_INDEX));
                        //name space used for the lookup. This could be empty if none was given in the URI.
                        String targetNameSpace = zookeeperURIFields.group(NAMESPACE_INDEX);
                        ArrayList<String> hiveserverDiscoveryInternalResults = null;
                        try
                        {
                            hiveserverDiscoveryInternalResults =
                                    zookeeperDiscovery.retrieveInfoFromZooKeeper(
                                            zookeeperHost,
                                            zookeeperPort,
                                            targetNameSpace,
                                            jdbcSettings.m_timeout);
                            // This is set only when the lookup returned without throwing. It then
                            // decides whether the remaining ZooKeeper URIs are tried.
                            zooKeeperLookupCompleted = true;
                        }
                        catch (Exception e)
                        {
                            // A failed lookup is logged and recorded in the failure list, and the
                            // next ZooKeeper URI is tried.
                            log.logWarning(this.getClass().getPackage().toString(),
                                    this.getClass().getName(), "createClient",
                                    e.getMessage());
                            
                            hiveServerConnectionFailures
                                    .append(ExceptionConverter
                                            .getInstance()
                                            .toSQLException(
                                                    HiveJDBCCommonDriver
                                                            .s_HiveMessages
                                                            .createGeneralException(
                                                            		HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_ZOOKEEPER_CONNECTION_ERROR
                                                            				.name(), new String[]{zookeeperURI, e.getMessage()}),
                                                    warningListener).getMessage());
                            
                            //move on to the next URI 
                            continue;
                        }

                        // A null result moves on to the next ZooKeeper URI without trying any
                        // server.
                        if (null != hiveserverDiscoveryInternalResults)
                        {
                            // Instances are tried in the order ZooKeeper returned them, and the
                            // first one that yields a transport wins. Entries that do not split
                            // into exactly host and port, such as ones with extra colons, are
                            // skipped.
                            for (String returnedHiveserverInstance : hiveserverDiscoveryInternalResults)
                            {   
                                //extract the discovered hivesever host and port
                                String[] parsedDiscoveredHiveserverInstance = returnedHiveserverInstance.split(":");
                                    
                                //Check if OK before evaluating results 
                                if(2 != parsedDiscoveredHiveserverInstance.length)
                                {
                                    continue;
                                }
                                
                                //the discovered host and port replace the ones in the settings
                                jdbcSettings.m_host = parsedDiscoveredHiveserverInstance[0];
                                //Use the updated Hiverserver host information, if necessary, store as the Kerberos Host FQDN 
                                if(AuthMech.SASL_KERBEROS == jdbcSettings.m_authMech &&
                                        jdbcSettings.m_krbHostFQDN.equals("_HOST"))
                                {
                                    // "_HOST" stands in for the server host. It is replaced with
                                    // the discovered host so that the Kerberos principal names
                                    // that server.
                                    jdbcSettings.m_krbHostFQDN = jdbcSettings.m_host;
                                }
                                // The settings are changed in place, so after this method they
                                // hold the host and port of the last instance tried. A port that
                                // is not numeric ends discovery through the outer catch.
                                jdbcSettings.m_port = Integer.parseInt(parsedDiscoveredHiveserverInstance[1]);
                                
                                try
                                {
                                    //try and create the transport for discovered hiveserver 
                                    // instance,
                                    transport =
                                            createTransport(jdbcSettings,
                                                    warningListener
                                                            .getMessageSource(),
                                                    warningListener.getLocale(),
                                                    log);
                                }
                                catch (ErrorException e)
                                {
                                    log.logWarning(this.getClass()
                                            .getPackage().toString(), this
                                            .getClass().getName(),
                                            "createClient", e.getMessage());
                                    // Each failed instance is recorded. If no instance connects,
                                    // all recorded failures appear in the final error message.
                                    hiveServerConnectionFailures.append(ExceptionConverter
                                            .getInstance()
                                            .toSQLException(
                                                    HiveJDBCCommonDriver
                                                            .s_HiveMessages
                                                            .createGeneralException(
                                                            		HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_HIVESERVER_CONNECTION_ERROR
                                                            				.name(), new String[]{returnedHiveserverInstance, e.getMessage()}),
                                                    warningListener)
                                            .getMessage());
                                }
                                if (null != transport)
                                {
                                    //break from attempting to continue to connect to discovered Hiveserver instances
                                    break;
                                }
                            }
                            
                            // Once any ZooKeeper lookup completes, the remaining URIs are not
                            // tried, whether or not a server connected.
                            if(null != transport || zooKeeperLookupCompleted)
                            {
                                //break out of dynamic discovery
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Unexpected errors end discovery. The failures collected so far are appended to
                // the message.
                ErrorException exception = 
                        HiveJDBCCommonDriver.s_HiveMessages
                                .createGeneralException(
                                		HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_ERROR
                                                .name(),
                                        e.getMessage()
                                        + hiveServerConnectionFailures.toString());
                exception.initCause(e);
                throw exception;
            }

            //no HiveServer2 instance could be reached
            if (null == transport)
            {
                // No HiveServer2 instance could be reached. The message lists every recorded
                // ZooKeeper and server failure, and is empty if none were recorded.
                throw HiveJDBCCommonDriver
                        .s_HiveMessages
                        .createGeneralException(
                        		HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_ERROR
                                        .name(),
                                hiveServerConnectionFailures.toString());
            }
        }
        else
        {
            /*Dynamic Hiveserver discovery has not been enabled*/ 
            transport =
                    createTransport(jdbcSettings, warningListener.getMessageSource(),
                            warningListener.getLocale(), log);
        }

        // In both paths the transport has been created here by createTransport, so the same checks
        // and open rules apply.
        TBinaryProtocol protocol = new TBinaryProtocol(transport);
        return new ExtendedHS2Client(jdbcSettings, protocol, log, warningListener);
    }
}
