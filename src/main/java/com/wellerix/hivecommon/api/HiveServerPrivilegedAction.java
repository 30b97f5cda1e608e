/*
 * Builds and opens a Kerberos GSSAPI SASL transport over a given socket, meant to be passed to
 * Subject.doAs so the handshake runs with that subject's credentials. The caller constructs the
 * action, runs it through doAs, then reads the opened transport from getTransKerberos. run always
 * returns null; the transport is passed back through a field. SASL or transport failures are
 * rethrown as RuntimeException carrying a localized message, because run cannot throw checked
 * exceptions.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.IMessageSource;

import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.sasl.SaslException;

import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.ietf.jgss.GSSCredential;

/**
 * PrivilegedAction thread to create the Kerberos TSaslClientTransport.
 *
 */
class HiveServerPrivilegedAction<T> implements PrivilegedAction<T>
{   
    private TSocket m_socket;
    /**
     * Holds the constructor argument until run replaces it with the new SASL transport, so the
     * getter returns the opened transport only after run has completed.
     */
    private TTransport transKerberos;
    private String m_krbServiceName;
    private String m_krbHostFQDN;
    private IMessageSource m_messagesSource;
    private Locale m_locale;
    private GSSCredential m_userGSSCredential;
    /**
     * Standard SASL property key under which the GSS credential is handed to the GSSAPI mechanism.
     */
    private static final String CREDENTIALS = "javax.security.sasl.credentials";
    public HiveServerPrivilegedAction(TTransport transKerberos, final TSocket socket,final String krbServiceName,
            final String krbHostFQDN, IMessageSource messageSources, Locale locale,
            GSSCredential credential)
    {
        m_socket = socket;
        m_krbServiceName= krbServiceName;
        m_krbHostFQDN = krbHostFQDN;
        this.transKerberos = transKerberos;
        m_messagesSource = messageSources;
        m_locale = locale;
        m_userGSSCredential = credential;
    }
    
    public TTransport getTransKerberos()
    {
        return transKerberos;
    }

    @Override
    public T run()
    {    
        // raw map, since the credentials entry is a GSSCredential rather than a String
        Map saslProperties = new HashMap<String, Object>();
        // Offers authentication only, integrity and confidentiality, listed in order of
        // preference, so the server's choice decides the protection level.
        saslProperties.put("javax.security.sasl.qop", "auth,auth-int,auth-conf" );
        // Requires the server to authenticate too, not just the client.
        saslProperties.put("javax.security.sasl.server.authentication", "true");
        // Without a credential, the GSSAPI mechanism falls back to the credentials of the subject
        // under doAs.
        if(null != m_userGSSCredential)
        {
            saslProperties.put(CREDENTIALS, m_userGSSCredential);
        }
        //create SASL transport
        try
        {
            // The service name is the SASL protocol and the FQDN is the server name; no
            // authorization id and no callback handler are passed.
            transKerberos= new TSaslClientTransport("GSSAPI",null,m_krbServiceName,  m_krbHostFQDN, saslProperties,null,m_socket);
        } catch (SaslException e)
        {
           String errMsg = m_messagesSource.loadMessage(m_locale,
                   HiveCommonJDBC.HIVE_ERROR,
                   HiveJDBCMessageKey.CONN_KERBEROS_PRIVILEGED_ACTION.name(), e.getMessage());
           throw new RuntimeException(errMsg, e);
        }
        try
        {
            // open performs the Kerberos handshake, so it has to run inside the doAs call.
            transKerberos.open();
        } catch (TTransportException e)
        {
            String errMsg = m_messagesSource.loadMessage(m_locale,
                    HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_KERBEROS_PRIVILEGED_ACTION.name(), e.getMessage());
            throw new RuntimeException(errMsg, e);
        }
        // The result is in transKerberos; the null return value is ignored by the caller.
        return null;
    }
}
