package com.wellerix.hivecommon.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck.SettingsEditor;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.jdbc.common.JDBCConnection;
import com.wellerix.support.exceptions.ErrorException;

import standin.StandInServer;
import standin.StandInServer.Auth;

/**
 * Each transport and authentication through the driver's own client factory and client,
 * from the settings to a query answered by the stand-in.
 */
public class TransportAndAuthTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private StandInServer m_server;

    @After
    public void stop() throws Exception
    {
        if (null != m_server)
        {
            m_server.stop();
        }
    }

    @Test
    public void saslPlain() throws Exception
    {
        m_server = new StandInServer().auth(Auth.SASL_PLAIN).user("ann", "pw1").user("carl", "").start();
        // User name only: no password goes out.
        assertEquals("carl", query(user(AuthMech.SASL_PLAIN_UID, TransportMode.SASL, "carl", null)));
        // User name and password, acting for a delegated user.
        SettingsEditor annForBob = s -> {
            user(AuthMech.UIDPWD, TransportMode.SASL, "ann", "pw1").edit(s);
            s.m_delegationUID = "bob";
        };
        assertEquals("bob", query(annForBob));
        List<String[]> sessions = m_server.openedSessions();
        assertArrayEquals(new String[] { "ann", "bob" }, sessions.get(sessions.size() - 1));
        refused(user(AuthMech.UIDPWD, TransportMode.SASL, "ann", "wrong"),
            HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR);
    }

    @Test
    public void userAndPasswordInOpenSession() throws Exception
    {
        m_server = new StandInServer().auth(Auth.OPEN_SESSION).user("ann", "pw1").start();
        assertEquals("ann", query(user(AuthMech.UIDPWD, TransportMode.BINARY, "ann", "pw1")));
        refused(user(AuthMech.UIDPWD, TransportMode.BINARY, "ann", "wrong"), HiveJDBCMessageKey.CONN_SESSION_ERR);

        // A close whose close-session request fails still closes the socket.
        JDBCConnection c = ConnectionBehindLicenseCheck.open(m_server.getPort(), user(AuthMech.UIDPWD, TransportMode.BINARY, "ann", "pw1"));
        Field dsi = JDBCConnection.class.getDeclaredField("m_connection");
        Field client = HiveJDBCCommonConnection.class.getDeclaredField("m_hiveClient");
        dsi.setAccessible(true);
        client.setAccessible(true);
        TSocket socket = (TSocket) ((HS2Client) client.get(dsi.get(c))).m_client.getInputProtocol().getTransport();
        socket.getSocket().shutdownOutput();
        try
        {
            c.close();
            fail("closed");
        }
        catch (SQLException e)
        {
            assertFalse(socket.isOpen());
        }
    }

    @Test
    public void sslWithTrustStore() throws Exception
    {
        File store = new File(m_folder.getRoot(), "server.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "s", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
            "-storetype", "JKS", "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
            .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        SettingsEditor trusting = s -> {
            s.m_enableSSL = true;
            s.m_sslTrustStore = store.getPath();
            s.m_sslTrustStorePwd = "secret1";
        };
        // No authentication: the SSL socket is the transport.
        m_server = new StandInServer().ssl(store.getPath(), "secret1").start();
        assertEquals(null, query(trusting));
        // A trusted certificate holds only for the host it names, unless a mismatch is allowed.
        SettingsEditor otherName = s -> {
            trusting.edit(s);
            s.m_host = "127.0.0.1";
        };
        refused(otherName, HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR);
        assertEquals(null, query(s -> {
            otherName.edit(s);
            s.m_certNamesMismatch = true;
        }));
        // Not in the JVM's trust store: refused unless self-signed certificates are allowed.
        SettingsEditor untrusting = s -> {
            s.m_enableSSL = true;
            s.m_host = "127.0.0.1";
        };
        refused(untrusting, HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR);
        assertEquals(null, query(s -> {
            untrusting.edit(s);
            s.m_allowSelfSigned = true;
        }));
        m_server.stop();

        // SASL PLAIN inside SSL, with a client key store.
        m_server = new StandInServer().ssl(store.getPath(), "secret1").auth(Auth.SASL_PLAIN).user("ann", "pw1")
            .user("carl", "").start();
        assertEquals("ann", query(s -> {
            trusting.edit(s);
            user(AuthMech.UIDPWD, TransportMode.SASL, "ann", "pw1").edit(s);
            s.m_sslKeyStore = store.getPath();
            s.m_sslKeyStorePwd = "secret1";
        }));
        // User name only in binary mode: the SASL handshake still runs over the SSL socket.
        assertEquals("carl", query(s -> {
            trusting.edit(s);
            user(AuthMech.SASL_PLAIN_UID, TransportMode.BINARY, "carl", null).edit(s);
        }));
        m_server.stop();

        // HTTPS with Basic authentication.
        m_server = new StandInServer().ssl(store.getPath(), "secret1").http("/cliservice").user("ann", "pw1").start();
        assertEquals("ann", query(s -> {
            trusting.edit(s);
            user(AuthMech.UIDPWD, TransportMode.HTTP, "ann", "pw1").edit(s);
            s.m_httpPath = "/cliservice";
        }));
    }

    @Test
    public void httpWithBasicAuthentication() throws Exception
    {
        m_server = new StandInServer().http("/cliservice").user("ann", "pw1").start();
        SettingsEditor http = user(AuthMech.UIDPWD, TransportMode.HTTP, "ann", "pw1");
        assertEquals("ann", query(s -> {
            http.edit(s);
            s.m_httpPath = "cliservice";
        }));
        refused(s -> {
            http.edit(s);
            s.m_httpPath = "/cliservice";
            s.m_password = "wrong";
        }, HiveJDBCMessageKey.CONN_SESSION_ERR);
        refused(http, HiveJDBCMessageKey.CONN_HTTP_PATH_ERR);
    }

    private static SettingsEditor user(AuthMech in_mech, TransportMode in_mode, String in_user, String in_pwd)
    {
        return s -> {
            s.m_authMech = in_mech;
            s.m_transportMode = in_mode;
            s.m_username = in_user;
            s.m_password = in_pwd;
        };
    }

    /** Runs a query on a connection with the settings; returns the user the server acted for. */
    private String query(SettingsEditor in_editor) throws Exception
    {
        try (Connection c = ConnectionBehindLicenseCheck.open(m_server.getPort(), in_editor);
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery("SELECT effective_user()"))
        {
            rs.next();
            return rs.getString(1);
        }
    }

    private void refused(SettingsEditor in_editor, HiveJDBCMessageKey in_key) throws Exception
    {
        try
        {
            ConnectionBehindLicenseCheck.open(m_server.getPort(), in_editor).close();
            fail("connected");
        }
        catch (ErrorException e)
        {
            assertEquals(e.toString(), in_key.name(), e.getMessageKeyOrText());
        }
    }
}
