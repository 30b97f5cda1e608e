/*
 * Builds a Thrift connection to HiveServer2. createClient gets a transport from createTransport,
 * wraps it in a binary protocol and hands both to HS2Client. For every mode except HTTP,
 * createTransport first makes a plain or SSL socket. It then picks the transport by authentication
 * mechanism: Kerberos runs a GSSAPI SASL handshake under a looked-up Subject, SASL PLAIN wraps the
 * socket, user/password depends on the transport mode, and no-auth uses the socket as is. Any
 * exception closes whatever was built and is rethrown as ErrorException. Private helpers supply
 * the SSL parameters, the HTTP URL and the basic-auth header.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.KrbAuthType;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.api.TETSSLTransportFactory.TETSSLTransportParameters;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.IMessageSource;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.net.SocketTimeoutException;
import java.util.Locale;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Factory class to create the initial IHiveClient (a wrapper class for the
 * HiveServer2 client Thrift bindings).
 *
 */
public class HiveServer2ClientFactory implements IHiveClientFactory
{

    /*
     * @see IHiveClientFactory#createClient(HiveJDBCSettings, ILogger, IWarningListener)
     */
    @Override
    public IHiveClient createClient(HiveJDBCSettings jdbcSettings, ILogger log,
            IWarningListener warningListener) throws ErrorException
    {
        // The message source and locale taken from the listener are only used by createTransport
        // for errors raised inside the Kerberos privileged action.
        TTransport transport =
                createTransport(jdbcSettings, warningListener.getMessageSource(),
                        warningListener.getLocale(), log);
        TBinaryProtocol protocol = new TBinaryProtocol(transport);
        return new HS2Client(jdbcSettings, protocol, log, warningListener);
    }

    /**
     * Create a Thrift Transport to be used when creating the Thrift Binding
     * TBinaryProtocol
     *  
     * @param settings the configurations to be used.
     * @param messageSource the message source used for error messages
     * @param locale the locale used for error messages
     * @param log the logger
     * @return created Thrift Transport
     * @throws ErrorException if the transport cannot be created
     */
    protected static TTransport createTransport(
            HiveJDBCSettings settings, 
            IMessageSource messageSource,
            Locale locale,
            ILogger log) throws ErrorException
    {
        // Both are declared outside the try so that the catch block can close whatever was built
        // before a failure. In HTTP mode socket is never assigned and stays null.
        TTransport transport = null;
        TSocket socket = null;
        try
        {
            /*
             * For all transport modes other than HTTP a socket is opened here,
             * through TETSSLTransportFactory when SSL is enabled.
             * HTTP mode builds its own client below.
             */
            if (TransportMode.HTTP != settings.m_transportMode)
            {
                // Both branches only construct the socket; whether open() is called on it later
                // depends on the check after the switch.
                if (settings.m_enableSSL)
                {
                    // initialize the TSSLTransportParameter
                    // for 'client auth=false'
                    // In plain SSL, there is no client authentication. Only the server side is authenticated.
                    TETSSLTransportParameters params = createTETSSLTransportParams(settings);
                    socket =
                            TETSSLTransportFactory.getClientSocket(settings.m_host,
                                    settings.m_port, settings.m_timeout, params);
                }
                else
                {
                    // A plain TSocket is opened later, either directly when it is the returned
                    // transport or through the transport that wraps it.
                    socket =
                            new TSocket(settings.m_host, settings.m_port,
                                    settings.m_timeout);
                }
            }
            // The mechanism alone picks the case; only the UIDPWD case looks at the transport mode
            // again.
            switch (settings.m_authMech)
            {
                // Kerberos authentication. 
                case SASL_KERBEROS:
                    //for Kerberos, pick up a subject
                    Subject loginSubject = null;
                    // JAAS and TICKET_CACHE each try exactly one lookup. Any other Kerberos auth
                    // type tries the AccessControlContext, then the JAAS config, then the ticket
                    // cache, stopping at the first non-null subject.
                    if (KrbAuthType.JAAS == settings.m_krbAuthType)
                    {
                        //retrieve a subject via JAAS configuration lookup
                        try
                        {
                            loginSubject =
                                    com.wellerix.jdbc.kerberos.Kerberos.getSubjectViaJAASConfig(log);
                        }
                        catch (LoginException e)
                        {
                            // A LoginException is turned into an ErrorException whose message key
                            // names the lookup that failed, and the original exception is kept as
                            // its cause.
                            ErrorException exception = HiveJDBCCommonDriver
                                    .s_HiveMessages
                                    .createGeneralException(
                                            HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_JAASCONFIGURE
                                                    .name(), e.getMessage());
                            exception.initCause(e);
                            throw exception;
                        }
                        // Logging happens only when a subject was found; a null subject falls
                        // through to the shared null check after the three branches.
                        if (log.isEnabled() && null != loginSubject)
                        {
                            LogUtilities.logDebug(
                                    "Kerberos subject retrieved via JAAS config",
                                    log);
                        }
                    }
                    else if (KrbAuthType.TICKET_CACHE == settings.m_krbAuthType)
                    {
                        //retrieve a subject via ticket cache lookup
                        try
                        {
                            loginSubject =
                                    com.wellerix.jdbc.kerberos.Kerberos.getSubjectViaTicketCache(log);
                        }
                        catch (LoginException e)
                        {
                            // Same wrapping as the JAAS case, but with the ticket-cache message
                            // key.
                            ErrorException exception = HiveJDBCCommonDriver
                                    .s_HiveMessages
                                    .createGeneralException(
                                            HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_TICKETCACHE
                                                    .name(), e.getMessage());
                            exception.initCause(e);
                            throw exception;
                        }
                        if (log.isEnabled() && null != loginSubject)
                        {
                            LogUtilities.logDebug(
                                    "Kerberos subject retrieved via ticket cache lookup",
                                    log);
                        }
                    }
                    else
                    {
                        //try to get the subject via the AccessControlContext
                        // and then via JAAS configuration lookup.
                        loginSubject =
                                com.wellerix.jdbc.kerberos.Kerberos
                                        .getSubjectViaAccessControlContext(log);
                        if (log.isEnabled() && null != loginSubject)
                        {
                            LogUtilities
                                    .logDebug(
                                            "Kerberos subject retrieved via AccessControlContext",
                                            log);
                        }
                        // The JAAS lookup runs only when the AccessControlContext gave no subject;
                        // its LoginException aborts the chain rather than moving on to the ticket
                        // cache.
                        if (null == loginSubject)
                        {
                            try
                            {
                                loginSubject =
                                        com.wellerix.jdbc.kerberos.Kerberos
                                                .getSubjectViaJAASConfig(log);
                            }
                            catch (LoginException e)
                            {
                                ErrorException exception = HiveJDBCCommonDriver
                                        .s_HiveMessages
                                        .createGeneralException(
                                                HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_JAASCONFIGURE
                                                        .name(), e.getMessage());
                                exception.initCause(e);
                                throw exception;
                            }
                            if (log.isEnabled() && null != loginSubject)
                            {
                                LogUtilities.logDebug(
                                        "Kerberos subject retrieved via JAAS config",
                                        log);
                            }
                            // Last fallback, reached only when both earlier lookups returned null
                            // without throwing.
                            if (null == loginSubject)
                            {
                                //try to get the subject via ticket cache 
                                // when other methods have failed.
                                try
                                {
                                    loginSubject =
                                            com.wellerix.jdbc.kerberos.Kerberos
                                                    .getSubjectViaTicketCache(log);
                                }
                                catch (LoginException e)
                                {
                                    ErrorException exception = HiveJDBCCommonDriver
                                            .s_HiveMessages
                                            .createGeneralException(
                                                    HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_TICKETCACHE
                                                            .name(),
                                                    e.getMessage());
                                    exception.initCause(e);
                                    throw exception;
                                }
                                if (log.isEnabled() && null != loginSubject)
                                {
                                    LogUtilities.logDebug(
                                            "Kerberos subject retrieved via ticket cache lookup",
                                            log);
                                }
                            }
                        }
                    }
                    // Reached when the chosen lookup or the whole fallback chain produced no
                    // subject, so no Kerberos credentials are available.
                    if (null == loginSubject)
                    {
                        throw HiveJDBCCommonDriver.s_HiveMessages
                                .createGeneralException(
                                        HiveJDBCMessageKey.SASL_KERSEROS_ERR
                                                .name(),
                                        "Cannot setup Kerberos authentication");
                    }
                    //the Kerberos transport is created and opened inside Subject.doAs()
                    //HiveServerPrivilegedAction is the privileged action.
                    if (null != settings.m_krbServiceName && null != settings.m_krbHostFQDN)
                    {
                        // The local transport is still null here. The action builds its own GSSAPI
                        // SASL transport over the socket, and the user GSS credential, when set,
                        // is passed into the SASL properties.
                        HiveServerPrivilegedAction privilegedAction =
                                new HiveServerPrivilegedAction(transport,
                                        socket, settings.m_krbServiceName,
                                        settings.m_krbHostFQDN, messageSource,
                                        locale, settings.m_userGSSCredential);
                        // doAs runs the action with the subject's credentials in effect. A
                        // RuntimeException thrown by the action reaches the outer catch and is
                        // wrapped with the generic transport message key.
                        Subject.doAs(loginSubject, privilegedAction);
                        // The Kerberos transport is returned here, so the open() call after the
                        // switch is skipped; run() has already opened it. Because the local
                        // transport stays null, a failure on this path only closes the socket.
                        return privilegedAction.getTransKerberos();
                    }
                    else
                    {
                        // A GSSAPI handshake needs both the service name and the host FQDN; if
                        // either one is null, no transport is attempted.
                        throw HiveJDBCCommonDriver.s_HiveMessages
                                .createGeneralException(
                                        HiveJDBCMessageKey.SASL_KERSEROS_ERR
                                                .name(),
                                        "Kerberos service name error");
                                
                    }

                //Plain authentication.

                case SASL_PLAIN_UID:
                    // SASL PLAIN with no authorization id or server name; SaslCallbackHandler
                    // supplies the credentials from the settings during the handshake.
                    transport =
                            new TSaslClientTransport("PLAIN", null, null, null, null,
                                    new SaslCallbackHandler(settings), socket);
                    break;

                case UIDPWD:
                    // For UIDPWD the mode decides the transport: HTTP uses a THttpClient with a
                    // basic-auth header, BINARY uses the bare socket without SASL, and every other
                    // mode uses SASL PLAIN over the socket.
                    if (TransportMode.HTTP == settings.m_transportMode)
                    {
                        // Checked first because getFullHttpPath calls startsWith on the path, and
                        // an empty path would leave a URL with only a trailing slash.
                        if (null == settings.m_httpPath
                                || 0 == settings.m_httpPath.length())
                        {
                            throw HiveJDBCCommonDriver
                                    .s_HiveMessages
                                    .createGeneralException(
                                            HiveJDBCMessageKey.CONN_HTTP_PATH_ERR
                                                    .name());
                        }

                        /*
                        * http
                        * The user name and password are sent as basic authentication in the header.
                        */
                        if (!settings.m_enableSSL)
                        {
                            // With SSL off a default Apache HttpClient is used, so the SSL
                            // settings do not apply.
                            DefaultHttpClient client = new DefaultHttpClient();
                            transport = new THttpClient(getFullHttpPath(settings), client);
                            // The credentials travel in a custom header set on the Thrift HTTP
                            // client rather than through a SASL exchange.
                            addCredentialsToHeader(settings, (THttpClient)transport);
                        }
                        else
                        {
                            /*
                             * The TETSSLTransportFactory.getHttpClient() is used to create https client.
                             */
                            TETSSLTransportParameters params = createTETSSLTransportParams(settings);
                            // Host-name relaxation is set only for this HTTPS client; the SSL
                            // socket built for other modes does not receive this flag.
                            params.allowAllHostNames(settings.m_allowAllHostNames);
                            transport =
                                    new THttpClient(getFullHttpPath(settings),
                                            TETSSLTransportFactory.getHttpClient(
                                                    settings.m_host,
                                                    settings.m_port,
                                                    settings.m_timeout,
                                                    params));
                            // Same header as the plain HTTP branch; only the client underneath
                            // differs.
                            addCredentialsToHeader(settings, (THttpClient)transport);
                        }

                    }
                    else if (TransportMode.BINARY == settings.m_transportMode)
                    {
                        // Binary mode with UIDPWD sends no credentials at transport level. With
                        // SSL on, this socket was already opened by the factory, so the check
                        // below skips open().
                        transport = socket;
                    }
                    else
                    {
                        //For all other transport modes
                        // use SASL PLAIN authentication
                        transport =
                                new TSaslClientTransport("PLAIN", null, null, null, null,
                                        new SaslCallbackHandler(settings), socket);
                    }
                    break;

                // no auth
                case NOAUTH:
                    // No-auth returns the raw socket, so the opening rules are the same as for the
                    // binary UIDPWD case.
                    transport = socket;
                    break;
                // Any other enum value ends up in the outer catch, which rethrows it unchanged as
                // an ErrorException.
                default:
                    throw HiveJDBCCommonDriver
                            .s_HiveMessages
                            .createGeneralException(
                                    HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR
                                            .name(),
                                    "Unexpected authentication mechanism selected!");
            }
            // Only the SSL socket itself, already opened by TETSSLTransportFactory in binary
            // mode, skips open() here. Every other transport, including SASL transports over
            // that socket and HTTP transports, is opened before it is returned.
            if (settings.m_transportMode != TransportMode.BINARY
                    || !settings.m_enableSSL
                    || transport != socket)
            {
                // Trace: binary, SSL on, transport equal to socket gives false on all three terms,
                // so open() is skipped. Binary with SSL and SASL PLAIN makes transport differ from
                // socket, so the SASL handshake runs here.
                transport.open();
            }

            return transport;
        }
        catch (Exception e)
        {
            // When the transport is the socket itself, close is called on the same object twice,
            // once here and once below.
            if (null != transport)
            {
                transport.close();
            }

            if (null != socket)
            {
                socket.close();
            }
            // A connect or read timeout shows up as a TTransportException whose cause is a
            // SocketTimeoutException; it gets a dedicated socket error key without the original
            // message, but the exception is kept as its cause.
            if (e instanceof TTransportException
                    && null != e.getCause()
                    && e.getCause() instanceof SocketTimeoutException)
            {
                ErrorException ee = HiveJDBCCommonDriver
                        .s_HiveMessages
                        .createGeneralException(
                                 HiveJDBCMessageKey.CONN_HS2_CLIENT_SOCKET_ERR
                                .name());
                ee.initCause(e);
                throw ee;
            }
            // ErrorExceptions thrown above pass through unchanged so their specific message keys,
            // such as the Kerberos or HTTP path errors, are kept.
            if (e instanceof ErrorException)
            {
                throw (ErrorException)e;
            }
            else
            {
                // Everything else, including RuntimeExceptions from the privileged action and SASL
                // or HTTP errors, gets the generic transport-creation key with the original
                // message.
                ErrorException ee = HiveJDBCCommonDriver
                        .s_HiveMessages
                        .createGeneralException(
                                HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR
                                        .name(), e.getMessage());
                ee.initCause(e);

                throw ee;
            }
        }
    }

    /**
     * Create a SSL parameter object. It may contain the SSL parameters set by the user.
     *
     * @param settings HiveJDBCSettings
     * @return TETSSLTransportParameters
     */
    private static TETSSLTransportParameters createTETSSLTransportParams(HiveJDBCSettings settings)
    {
        // Key store and trust store are set only when their paths are non-null; otherwise the
        // parameters keep whatever defaults TETSSLTransportParameters has.
        TETSSLTransportParameters tParams = new TETSSLTransportParameters();
        if(null != settings.m_sslKeyStore)
        {
            tParams.setKeyStore(settings.m_sslKeyStore, settings.m_sslKeyStorePwd);
        }
        if(null != settings.m_sslTrustStore)
        {
            tParams.setTrustStore(settings.m_sslTrustStore, settings.m_sslTrustStorePwd);
        }
        // Client authentication is always off, whatever the settings say; the self-signed and
        // name-mismatch flags come from the settings.
        tParams.requireClientAuth(false);
        tParams.allowSelfSigned(settings.m_allowSelfSigned);
        tParams.certNamesMismatch(settings.m_certNamesMismatch);
        return tParams;
    }

    /**
     * Get the full HTTP path according to the JDBC settings.
     * 
     * @param jdbcSettings the settings to be used get the http path
     * @return the full http path contained in the settings.
     */
    private static String getFullHttpPath(final HiveJDBCSettings jdbcSettings)
    {
        // Requires a non-null m_httpPath; createTransport checks this before calling.
        StringBuilder sb = new StringBuilder();
        String protocol = jdbcSettings.m_enableSSL ? "https://" : "http://";
        sb.append(protocol);
        sb.append(jdbcSettings.m_host);
        sb.append(":");
        sb.append(jdbcSettings.m_port);
        sb.append(jdbcSettings.m_httpPath.startsWith("/") ? "" : "/");
        sb.append(jdbcSettings.m_httpPath);
        return sb.toString();
    }

    /**
     * Add the basic auth parameters to the http header
     */
    private static void addCredentialsToHeader(final HiveJDBCSettings jdbcSettings,
            final THttpClient client)
    {
        // Username and password are joined with a colon, e.g. user and pw become user:pw.
        String userpass = jdbcSettings.m_username + ":" + jdbcSettings.m_password;
        // getBytes uses the platform default charset, so non-ASCII credentials encode according to
        // the JVM default.
        byte[] credentials = Base64.encodeBase64(userpass.getBytes());
        String header = "Basic " + new String(credentials);
        // Every request sent through this client carries the header, since the credentials are not
        // negotiated per connection.
        client.setCustomHeader("Authorization", header);
    }
}
