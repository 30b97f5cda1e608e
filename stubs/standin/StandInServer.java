// Stand-in for an Impala server, used for tests and tries; not part of the driver.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;

import org.apache.hive.service.cli.thrift.TCLIService;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TSaslServerTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A stand-in Impala server for tests and tries: HiveServer2 Thrift calls answered from an
 * in-memory H2 database in MySQL mode. Configure with the fluent setters, then {@link #start()};
 * {@link #stop()} ends it and drops the database.
 * <pre>
 * StandInServer s = new StandInServer().auth(Auth.SASL_PLAIN).user("u", "p").start();
 * s.sql("CREATE TABLE t (a INT)");   // H2 SQL, run in database `default`
 * ... jdbc:impala://localhost:{s.getPort()}/default;AuthMech=3;UID=u;PWD=p ...
 * </pre>
 */
public final class StandInServer
{
    /** How clients authenticate. */
    public enum Auth
    {
        /** No check (plain socket, or SSL socket). */
        NONE,
        /** SASL PLAIN, password checked against the users. */
        SASL_PLAIN,
        /** No SASL; user name and password of OpenSession checked against the users. */
        OPEN_SESSION,
        /** SASL GSSAPI with the service subject given to {@link StandInServer#kerberos}. */
        KERBEROS
    }

    private static final AtomicInteger s_count = new AtomicInteger();

    private final JdbcDataSource m_h2 = new JdbcDataSource();

    private final Map<String, String> m_users = new ConcurrentHashMap<>();

    private final ExecutorService m_pool = pool();

    private final Connection m_keep;

    private int m_port;

    String m_version = "2.7.0";

    Auth m_auth = Auth.NONE;

    long m_openSessionDelay;

    long m_executeDelay;

    private String m_keyStore;

    private String m_keyStorePwd;

    private String m_httpPath;

    private Subject m_subject;

    private String m_protocol;

    private String m_host;

    private StandInService m_service;

    private TServer m_thrift;

    private HttpServer m_http;

    /** Creates the server and its empty database (schema `default` and the helper functions). */
    public StandInServer() throws SQLException
    {
        m_h2.setURL("jdbc:h2:mem:standin" + s_count.incrementAndGet() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;"
                + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=DEFAULT,VALUE,KEY,USER;DB_CLOSE_DELAY=-1");
        m_keep = m_h2.getConnection();
        try (Statement st = m_keep.createStatement())
        {
            st.execute("CREATE SCHEMA IF NOT EXISTS `default`");
            st.execute("CREATE ALIAS IF NOT EXISTS `public`.sleep FOR 'standin.StandInService.sleep'");
            st.execute("CREATE ALIAS IF NOT EXISTS `public`.effective_user FOR 'standin.StandInService.effectiveUser'");
        }
    }

    /** Port to listen on; 0 (the default) takes a free one, see {@link #getPort()}. */
    public StandInServer port(int in_port)
    {
        m_port = in_port;
        return this;
    }

    /** Version reported as CLI_DBMS_VER (default 2.7.0); it also chooses the type names and mappings. */
    public StandInServer version(String in_version)
    {
        m_version = in_version;
        return this;
    }

    /** Authentication mode (default NONE). */
    public StandInServer auth(Auth in_auth)
    {
        m_auth = in_auth;
        return this;
    }

    /** Adds a user for the password checks (SASL PLAIN, OpenSession, HTTP Basic). */
    public StandInServer user(String in_name, String in_password)
    {
        m_users.put(in_name, in_password);
        return this;
    }

    /** Serves SSL/TLS with the key of the given key store (JKS or PKCS12). */
    public StandInServer ssl(String in_keyStore, String in_password)
    {
        m_keyStore = in_keyStore;
        m_keyStorePwd = in_password;
        return this;
    }

    /** Serves HTTP (HTTPS with {@link #ssl}) at the given path with Basic authentication. */
    public StandInServer http(String in_path)
    {
        m_httpPath = in_path.startsWith("/") ? in_path : "/" + in_path;
        return this;
    }

    /**
     * Serves SASL GSSAPI. The caller logs in the service principal from its keytab (JAAS
     * Krb5LoginModule, storeKey=true, isInitiator=false) and passes the subject.
     *
     * @param in_subject the logged-in service subject
     * @param in_protocol the service name, e.g. impala
     * @param in_host the host part of the service principal, e.g. localhost
     */
    public StandInServer kerberos(Subject in_subject, String in_protocol, String in_host)
    {
        m_auth = Auth.KERBEROS;
        m_subject = in_subject;
        m_protocol = in_protocol;
        m_host = in_host;
        return this;
    }

    /** Delays every OpenSession (to trip a login timeout). */
    public StandInServer openSessionDelay(long in_ms)
    {
        m_openSessionDelay = in_ms;
        return this;
    }

    /** Delays every ExecuteStatement (to trip a socket timeout). */
    public StandInServer executeDelay(long in_ms)
    {
        m_executeDelay = in_ms;
        return this;
    }

    /** Runs H2 statements on the database, with `default` as the current schema. */
    public StandInServer sql(String... in_statements) throws SQLException
    {
        try (Connection c = connect("default"); Statement st = c.createStatement())
        {
            for (String sql : in_statements)
            {
                st.execute(sql);
            }
        }
        return this;
    }

    /** Runs an H2 SQL script file on the database, with `default` as the current schema. */
    public StandInServer script(String in_path) throws SQLException, IOException
    {
        try (Connection c = connect("default"); FileReader in = new FileReader(in_path, StandardCharsets.UTF_8))
        {
            RunScript.execute(c, in);
        }
        return this;
    }

    /** {user, impala.doas.user} of every session opened so far (user: SASL, HTTP or OpenSession name). */
    public List<String[]> openedSessions()
    {
        return m_service.m_opened;
    }

    /** The port listened on (after {@link #start()}). */
    public int getPort()
    {
        return m_port;
    }

    /** Starts listening. */
    public StandInServer start() throws Exception
    {
        m_service = new StandInService(this);
        TProcessor processor = new TCLIService.Processor<>(m_service);
        SSLContext ssl = null;
        if (null != m_keyStore)
        {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(m_keyStore))
            {
                ks.load(in, m_keyStorePwd.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, m_keyStorePwd.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        }
        if (null != m_httpPath)
        {
            m_http = null == ssl ? HttpServer.create(new InetSocketAddress(m_port), 0)
                    : HttpsServer.create(new InetSocketAddress(m_port), 0);
            if (null != ssl)
            {
                ((HttpsServer) m_http).setHttpsConfigurator(new HttpsConfigurator(ssl));
            }
            m_http.createContext(m_httpPath, ex -> serveHttp(ex, processor));
            m_http.setExecutor(m_pool);
            m_http.start();
            m_port = m_http.getAddress().getPort();
            return this;
        }
        ServerSocket socket = (null == ssl ? ServerSocketFactory.getDefault() : ssl.getServerSocketFactory())
                .createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(m_port));
        m_port = socket.getLocalPort();
        TProcessor withUser = (in, out) -> {
            TTransport t = in.getTransport();
            m_service.m_connUser.set(t instanceof TSaslServerTransport
                    ? ((TSaslServerTransport) t).getSaslServer().getAuthorizationID().split("[/@]")[0] : null);
            return processor.process(in, out);
        };
        m_thrift = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(socket))
                .processor(withUser).protocolFactory(new TBinaryProtocol.Factory())
                .transportFactory(transportFactory()).executorService(m_pool));
        Thread serve = new Thread(m_thrift::serve, "standin-accept");
        serve.setDaemon(true);
        serve.start();
        return this;
    }

    /** Stops listening, cancels running statements and drops the database. */
    public void stop() throws SQLException
    {
        if (null != m_thrift)
        {
            m_thrift.stop();
        }
        if (null != m_http)
        {
            m_http.stop(0);
        }
        if (null != m_service)
        {
            m_service.shutdown();
        }
        m_pool.shutdownNow();
        try (Statement st = m_keep.createStatement())
        {
            st.execute("SHUTDOWN");
        }
    }

    private TTransportFactory transportFactory()
    {
        Map<String, String> props = new HashMap<>();
        switch (m_auth)
        {
            case SASL_PLAIN:
                PlainSasl.register();
                return new TSaslServerTransport.Factory("PLAIN", "impala", "localhost", props, cbs -> {
                    String name = null;
                    String pwd = "";
                    for (Callback cb : cbs)
                    {
                        if (cb instanceof NameCallback)
                        {
                            name = ((NameCallback) cb).getName();
                        }
                        else if (cb instanceof PasswordCallback)
                        {
                            pwd = new String(((PasswordCallback) cb).getPassword());
                        }
                        else if (cb instanceof AuthorizeCallback)
                        {
                            ((AuthorizeCallback) cb).setAuthorized(checkPassword(name, pwd));
                        }
                    }
                });
            case KERBEROS:
                props.put(Sasl.QOP, "auth-conf,auth-int,auth");
                props.put(Sasl.SERVER_AUTH, "true");
                TSaslServerTransport.Factory gss = new TSaslServerTransport.Factory("GSSAPI", m_protocol, m_host, props,
                        cbs -> {
                            for (Callback cb : cbs)
                            {
                                if (cb instanceof AuthorizeCallback)
                                {
                                    ((AuthorizeCallback) cb).setAuthorized(true);
                                }
                            }
                        });
                return new TTransportFactory()
                {
                    @Override
                    public TTransport getTransport(TTransport in_base)
                    {
                        return Subject.doAs(m_subject, (PrivilegedAction<TTransport>) () -> gss.getTransport(in_base));
                    }
                };
            default:
                return new TTransportFactory();
        }
    }

    /** Whether the user may log in with the password. */
    boolean checkPassword(String in_user, String in_password)
    {
        return null != in_user && null != in_password && in_password.equals(m_users.get(in_user));
    }

    /** One HTTP POST: Basic credentials checked (401 if wrong), body in, Thrift reply out. */
    private void serveHttp(HttpExchange in_ex, TProcessor in_processor) throws IOException
    {
        try
        {
            String auth = in_ex.getRequestHeaders().getFirst("Authorization");
            String[] basic = null == auth || !auth.startsWith("Basic ") ? new String[0]
                    : new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
                            .split(":", 2);
            if (2 != basic.length || !checkPassword(basic[0], basic[1]))
            {
                in_ex.sendResponseHeaders(401, -1);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TTransport t = new TIOStreamTransport(in_ex.getRequestBody(), out);
            m_service.m_connUser.set(basic[0]);
            in_processor.process(new TBinaryProtocol(t), new TBinaryProtocol(t));
            in_ex.getResponseHeaders().set("Content-Type", "application/x-thrift");
            in_ex.sendResponseHeaders(200, out.size());
            in_ex.getResponseBody().write(out.toByteArray());
        }
        catch (TException e)
        {
            throw new IOException(e);
        }
        finally
        {
            in_ex.close();
        }
    }

    /** A new H2 connection with the given schema as current schema and on the search path. */
    Connection connect(String in_schema) throws SQLException
    {
        Connection c = m_h2.getConnection();
        try (Statement st = c.createStatement())
        {
            st.execute("SET SCHEMA " + StandInSql.quote(in_schema));
            st.execute("SET SCHEMA_SEARCH_PATH " + StandInSql.quote(in_schema) + ", `public`");
        }
        return c;
    }

    /** A pool of 16 or more daemon threads. */
    static ExecutorService pool()
    {
        return new ThreadPoolExecutor(16, 1024, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Starts a stand-in on the port of args[0] (no authentication, plain socket), runs the optional
     * H2 script of args[1], prints one line and serves until killed. The system property
     * standin.version sets the reported version.
     */
    public static void main(String[] args) throws Exception
    {
        StandInServer server = new StandInServer().port(Integer.parseInt(args[0]))
                .version(System.getProperty("standin.version", "2.7.0"));
        if (args.length > 1)
        {
            server.script(args[1]);
        }
        server.start();
        System.out.println("Stand-in Impala server " + server.m_version + " listening on port " + server.getPort());
        Thread.currentThread().join();
    }
}
