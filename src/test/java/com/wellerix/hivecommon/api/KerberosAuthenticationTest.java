package com.wellerix.hivecommon.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.security.auth.module.UnixSystem;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.KrbAuthType;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.core.ConnectionBehindLicenseCheck;
import com.wellerix.support.exceptions.ErrorException;

import standin.StandInServer;

/**
 * Kerberos (GSSAPI) against an embedded KDC: the subject found through the access-control context,
 * the JAAS entry or the ticket cache (per KrbAuthType), a GSSCredential property, and the errors
 * when none is found.
 */
public class KerberosAuthenticationTest
{
    private static SimpleKdcServer s_kdc;
    private static StandInServer s_server;
    private static File s_keytab;
    /** The default ticket cache (KRB5CCNAME, else /tmp/krb5cc_uid) and a copy of what it held. */
    private static File s_cache;
    private static File s_saved;
    private static File s_dir;

    @BeforeClass
    public static void startKdcAndServer() throws Exception
    {
        File dir = s_dir = Files.createTempDirectory("kdc").toFile();
        int port = NetworkUtil.getServerPort();
        s_kdc = new SimpleKdcServer();
        s_kdc.setWorkDir(dir);
        s_kdc.setKdcRealm("EXAMPLE.COM");
        s_kdc.setKdcHost("localhost");
        s_kdc.setAllowUdp(false);
        s_kdc.setKdcTcpPort(port);
        s_kdc.init();
        s_kdc.start();
        s_keytab = new File(dir, "test.keytab");
        s_kdc.createAndExportPrincipals(s_keytab, "impala/localhost", "accuser", "jaasuser", "cacheuser", "gssuser");
        File conf = new File(dir, "test-krb5.conf");
        Files.write(conf.toPath(), ("[libdefaults]\n default_realm = EXAMPLE.COM\n udp_preference_limit = 1\n"
            + " dns_canonicalize_hostname = false\n rdns = false\n[realms]\n EXAMPLE.COM = {\n  kdc = localhost:"
            + port + "\n }\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.security.krb5.conf", conf.getPath());

        String cache = System.getenv("KRB5CCNAME");
        s_cache = new File(null != cache ? cache.replaceFirst("^FILE:", "") : "/tmp/krb5cc_" + new UnixSystem().getUid());
        if (s_cache.exists())
        {
            s_saved = new File(dir, "saved-cache");
            Files.move(s_cache.toPath(), s_saved.toPath());
        }

        Subject service = new Subject();
        new LoginContext("service", service, null, keytab("impala/localhost", false)).login();
        s_server = new StandInServer().kerberos(service, "impala", "localhost").start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_server.stop();
        s_kdc.stop();
        Files.deleteIfExists(s_cache.toPath());
        if (null != s_saved)
        {
            Files.move(s_saved.toPath(), s_cache.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        for (File f : s_dir.listFiles())
        {
            f.delete();
        }
        s_dir.delete();
    }

    @Test
    public void findsTheSubjectOfEachLookup() throws Exception
    {
        Subject acc = login("accuser");
        Subject gssUser = login("gssuser");
        GSSCredential gss = Subject.doAs(gssUser, (PrivilegedExceptionAction<GSSCredential>) () ->
            GSSManager.getInstance().createCredential(null, GSSCredential.DEFAULT_LIFETIME,
                new Oid("1.2.840.113554.1.2.2"), GSSCredential.INITIATE_ONLY));
        try
        {
            // The access-control context first; a GSSCredential property is used in place of the
            // subject's own credentials.
            Configuration.setConfiguration(keytab("jaasuser", true));
            assertEquals("accuser", effectiveUser(acc, KrbAuthType.AUTO_DETECT, "localhost", null));
            assertEquals("gssuser", effectiveUser(acc, KrbAuthType.AUTO_DETECT, "localhost", gss));
            // The JAAS entry: JAAS looks nowhere else; auto-detection tries it after the context.
            assertEquals("jaasuser", effectiveUser(acc, KrbAuthType.JAAS, "localhost", null));
            assertEquals("jaasuser", effectiveUser(null, KrbAuthType.AUTO_DETECT, "localhost", null));
            // The ticket cache: TICKET_CACHE looks nowhere else; auto-detection tries it last.
            KrbClient client = s_kdc.getKrbClient();
            client.storeTicket(client.requestTgt("cacheuser@EXAMPLE.COM", s_keytab), s_cache);
            assertEquals("cacheuser", effectiveUser(acc, KrbAuthType.TICKET_CACHE, "localhost", null));
            Configuration.setConfiguration(keytab(null, true));
            assertEquals("cacheuser", effectiveUser(null, KrbAuthType.AUTO_DETECT, "localhost", null));
        }
        finally
        {
            Files.deleteIfExists(s_cache.toPath());
        }
    }

    @Test
    public void failsWithoutCredentialsOrService() throws Exception
    {
        Configuration.setConfiguration(keytab(null, true));
        // Auto-detection ends in the ticket cache, whose login fails; the JAAS lookup alone finds none.
        assertError(null, KrbAuthType.AUTO_DETECT, "localhost", "CONN_KERBEROS_AUTHENTICATION_ERROR_GET_TICKETCACHE");
        assertError(null, KrbAuthType.JAAS, "localhost", "SASL_KERSEROS_ERR");
        // A subject, but no service principal for that host: the GSSAPI handshake fails.
        assertError(login("accuser"), KrbAuthType.AUTO_DETECT, "otherhost",
            "CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR");
    }

    private static void assertError(Subject in_subject, KrbAuthType in_type, String in_host, String in_key)
        throws Exception
    {
        try
        {
            effectiveUser(in_subject, in_type, in_host, null);
            fail("connected");
        }
        catch (ErrorException e)
        {
            assertEquals(in_key, e.getMessageKeyOrText());
        }
    }

    /** Connects with Kerberos (inside doAs when a subject is given) and asks who the server sees. */
    private static String effectiveUser(Subject in_subject, KrbAuthType in_type, String in_host,
        GSSCredential in_cred) throws Exception
    {
        PrivilegedExceptionAction<String> query = () -> {
            try (Connection c = ConnectionBehindLicenseCheck.open(s_server.getPort(), s -> {
                s.m_authMech = AuthMech.SASL_KERBEROS;
                s.m_transportMode = TransportMode.SASL;
                s.m_krbServiceName = "impala";
                s.m_krbHostFQDN = in_host;
                s.m_krbAuthType = in_type;
                s.m_userGSSCredential = in_cred;
                s.m_useNativeQuery = true;
            }); ResultSet rs = c.createStatement().executeQuery("SELECT effective_user()"))
            {
                rs.next();
                return rs.getString(1);
            }
        };
        try
        {
            return null == in_subject ? query.run() : Subject.doAs(in_subject, query);
        }
        catch (PrivilegedActionException e)
        {
            throw e.getException();
        }
    }

    private static Subject login(String in_principal) throws Exception
    {
        Subject subject = new Subject();
        new LoginContext("client", subject, null, keytab(in_principal, true)).login();
        return subject;
    }

    /** A JAAS configuration: every entry logs in the principal from the keytab; none if it is null. */
    private static Configuration keytab(String in_principal, boolean in_initiator)
    {
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", s_keytab.getPath());
        options.put("principal", String.valueOf(in_principal));
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("isInitiator", String.valueOf(in_initiator));
        return new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String in_name)
            {
                return null == in_principal ? null : new AppConfigurationEntry[] { new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
    }
}
