package com.wellerix.hivecommon.api;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Creates SSL sockets and HTTPS clients for the Thrift transports. The server certificate is
 * checked against the trust store (or the JVM default), self-signed certificates are accepted when
 * allowed, and the certificate names are checked against the host unless a mismatch is allowed.
 */
@SuppressWarnings("deprecation")
public final class TETSSLTransportFactory
{
    /**
     * SSL settings for a connection.
     */
    public static class TETSSLTransportParameters
    {
        /**
         * With no key store, createContext passes no key managers, so no key of this store is
         * offered to the server.
         */
        private String m_keyStore;
        private String m_keyStorePwd;
        private String m_trustStore;
        private String m_trustStorePwd;
        private boolean m_allowSelfSigned;
        private boolean m_certNamesMismatch;
        private boolean m_allowAllHostNames;

        /**
         * Sets the key store holding the client's key (JKS, or PKCS12 for .p12/.pfx files).
         */
        public void setKeyStore(String path, String pwd)
        {
            m_keyStore = path;
            m_keyStorePwd = pwd;
        }

        /**
         * Sets the trust store used to check the server certificate (JKS, or PKCS12 for
         * .p12/.pfx files).
         */
        public void setTrustStore(String path, String pwd)
        {
            m_trustStore = path;
            m_trustStorePwd = pwd;
        }

        /**
         * Whether the server asks for a client certificate. A client answers with the key store
         * whenever one is set, so nothing is recorded.
         */
        public void requireClientAuth(boolean value)
        {
        }

        /**
         * Whether a self-signed server certificate is accepted without being in the trust store.
         */
        public void allowSelfSigned(boolean value)
        {
            m_allowSelfSigned = value;
        }

        /**
         * Whether a CA-issued certificate whose names do not match the host is accepted.
         */
        public void certNamesMismatch(boolean value)
        {
            m_certNamesMismatch = value;
        }

        /**
         * Whether the host name check is skipped entirely (HTTPS client only).
         */
        public void allowAllHostNames(boolean value)
        {
            m_allowAllHostNames = value;
        }
    }

    /**
     * Opens an SSL socket to the server and completes the handshake.
     *
     * @param host the server host.
     * @param port the server port.
     * @param timeout connect and read timeout in milliseconds; 0 means none.
     * @param params the SSL settings.
     * @return an open TSocket over the SSL socket.
     * @throws TTransportException if the connection or the handshake fails.
     */
    public static TSocket getClientSocket(String host, int port, int timeout,
            TETSSLTransportParameters params) throws TTransportException
    {
        // The plain socket is connected first so that the timeout also bounds the TCP connect. The
        // SSL socket is then layered over it.
        Socket plain = new Socket();
        try
        {
            plain.connect(new InetSocketAddress(host, port), timeout);
            // Set before the handshake so that a stalled handshake also fails after timeout
            // milliseconds.
            plain.setSoTimeout(timeout);
            // Passing true makes closing the SSL socket close the plain one as well.
            SSLSocket ssl = (SSLSocket)createContext(host, params).getSocketFactory()
                    .createSocket(plain, host, port, true);
            // The handshake is forced here so that a certificate rejected by HostTrustManager
            // fails this call, not the first read.
            ssl.startHandshake();
            return new TSocket(ssl);
        }
        catch (Exception e)
        {
            // On failure nothing else holds the plain socket, so it is closed here.
            try
            {
                plain.close();
            }
            catch (Exception closeError)
            {
                // Already failing; the original error is reported.
            }
            // Every failure, including a rejected certificate, becomes NOT_OPEN with the cause
            // kept.
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Could not open SSL connection to " + host + ":" + port + ": "
                            + e.getMessage(), e);
        }
    }

    /**
     * Creates an HTTPS client for THttpClient.
     *
     * @param host the server host, against which the certificate names are checked.
     * @param port the server port.
     * @param timeout connect and read timeout in milliseconds; 0 means none.
     * @param params the SSL settings.
     * @return the client.
     * @throws Exception if a store cannot be read or the SSL context cannot be made.
     */
    public static HttpClient getHttpClient(String host, int port, int timeout,
            TETSSLTransportParameters params) throws Exception
    {
        // Host names are checked by the trust manager, so the socket factory accepts all.
        SSLSocketFactory factory = new SSLSocketFactory(createContext(host, params),
                SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        // The port becomes the default port for https URIs that give none.
        DefaultHttpClient client = new DefaultHttpClient();
        client.getConnectionManager().getSchemeRegistry().register(
                new Scheme("https", port, factory));
        // One timeout serves for both connecting and waiting on data; 0 means no limit.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
        return client;
    }

    /**
     * Builds an SSL context with the key store (if any) and a trust manager for the host.
     */
    private static SSLContext createContext(String host, TETSSLTransportParameters params)
            throws Exception
    {
        KeyManager[] keyManagers = null;
        if (null != params.m_keyStore)
        {
            KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password also unlocks the keys, so a key under a different password cannot
            // be used.
            kmf.init(loadStore(params.m_keyStore, params.m_keyStorePwd),
                    toChars(params.m_keyStorePwd));
            keyManagers = kmf.getKeyManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default source.
        context.init(keyManagers, new TrustManager[] { trustManager(host, params) }, null);
        return context;
    }

    /**
     * @return the trust manager for the host: the trust store's (or the JVM default) with the
     *         self-signed and host-name rules of the parameters.
     */
    static X509TrustManager trustManager(String host, TETSSLTransportParameters params)
            throws Exception
    {
        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the JVM's default trust material.
        tmf.init(null == params.m_trustStore ? null
                : loadStore(params.m_trustStore, params.m_trustStorePwd));
        // Only the first X.509 trust manager is wrapped; any others are ignored.
        for (TrustManager tm : tmf.getTrustManagers())
        {
            if (tm instanceof X509TrustManager)
            {
                return new HostTrustManager((X509TrustManager)tm, host, params);
            }
        }
        throw new KeyStoreException("No X.509 trust manager available");
    }

    private static KeyStore loadStore(String path, String pwd) throws Exception
    {
        // The type is chosen only by extension, case-insensitively. "CERTS.PFX" is read as PKCS12;
        // ".jks", ".keystore" or anything else is read as JKS.
        String lower = path.toLowerCase();
        KeyStore store = KeyStore.getInstance(
                lower.endsWith(".p12") || lower.endsWith(".pfx") ? "PKCS12" : "JKS");
        InputStream in = new FileInputStream(path);
        try
        {
            // With a null password, KeyStore.load does not check the store's integrity.
            store.load(in, toChars(pwd));
        }
        finally
        {
            // Closed in finally so that a wrong password or corrupt file does not leave the file
            // open.
            in.close();
        }
        return store;
    }

    private static char[] toChars(String pwd)
    {
        return null == pwd ? null : pwd.toCharArray();
    }

    /**
     * @return true if the certificate is signed by its own key.
     */
    static boolean isSelfSigned(X509Certificate cert)
    {
        try
        {
            // Matching subject and issuer alone is not enough. The signature must also verify
            // against the certificate's own key.
            if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
            {
                return false;
            }
            cert.verify(cert.getPublicKey());
            return true;
        }
        catch (Exception e)
        {
            // Any verification failure, including an unsupported algorithm, counts as not
            // self-signed, so the delegate decides instead.
            return false;
        }
    }

    /**
     * Trusts what the delegate trusts, plus a valid self-signed certificate when allowed, and
     * checks the names of a CA-issued certificate against the host unless told not to.
     */
    static final class HostTrustManager implements X509TrustManager
    {
        private final X509TrustManager m_delegate;
        private final String m_host;
        private final TETSSLTransportParameters m_params;

        HostTrustManager(X509TrustManager delegate, String host, TETSSLTransportParameters params)
        {
            m_delegate = delegate;
            m_host = host;
            m_params = params;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            // Only a chain of exactly one certificate qualifies. Such a certificate skips both the
            // trust store and the host name check; only its validity dates are checked.
            if (m_params.m_allowSelfSigned && 1 == chain.length && isSelfSigned(chain[0]))
            {
                chain[0].checkValidity();
                return;
            }
            // Names are checked only for chains the delegate has accepted.
            m_delegate.checkServerTrusted(chain, authType);
            // Either flag turns the name check off.
            if (!m_params.m_certNamesMismatch && !m_params.m_allowAllHostNames)
            {
                try
                {
                    // chain[0] is the server's own certificate, and its names are matched against
                    // the host given at creation.
                    new DefaultHostnameVerifier().verify(m_host, chain[0]);
                }
                catch (SSLException e)
                {
                    // checkServerTrusted may only throw CertificateException, so the name failure
                    // is converted. The handshake then fails.
                    throw new CertificateException(e.getMessage(), e);
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            m_delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return m_delegate.getAcceptedIssuers();
        }
    }
}
