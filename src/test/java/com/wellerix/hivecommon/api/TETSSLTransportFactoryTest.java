package com.wellerix.hivecommon.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellerix.hivecommon.api.TETSSLTransportFactory.TETSSLTransportParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TETSSLTransportFactoryTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void trustAndHostNameRules() throws Exception
    {
        File store = new File(m_folder.getRoot(), "server.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "JKS",
                "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store))
        {
            keyStore.load(in, "secret1".toCharArray());
        }
        X509Certificate[] chain = { (X509Certificate)keyStore.getCertificate("s") };

        // In the trust store: trusted, but only for the host it names unless a mismatch is allowed.
        TETSSLTransportParameters trusted = new TETSSLTransportParameters();
        trusted.setTrustStore(store.getPath(), "secret1");
        TETSSLTransportFactory.trustManager("localhost", trusted).checkServerTrusted(chain, "RSA");
        assertRejected(TETSSLTransportFactory.trustManager("otherhost", trusted), chain);
        trusted.certNamesMismatch(true);
        TETSSLTransportFactory.trustManager("otherhost", trusted).checkServerTrusted(chain, "RSA");

        // Not in the JVM's trust store: refused unless self-signed certificates are allowed.
        TETSSLTransportParameters jvmDefault = new TETSSLTransportParameters();
        assertRejected(TETSSLTransportFactory.trustManager("localhost", jvmDefault), chain);
        jvmDefault.allowSelfSigned(true);
        TETSSLTransportFactory.trustManager("otherhost", jvmDefault).checkServerTrusted(chain, "RSA");
    }

    private static void assertRejected(X509TrustManager manager, X509Certificate[] chain)
    {
        try
        {
            manager.checkServerTrusted(chain, "RSA");
            fail("certificate accepted");
        }
        catch (CertificateException expected)
        {
            // Refused as the rules say.
        }
    }
}
