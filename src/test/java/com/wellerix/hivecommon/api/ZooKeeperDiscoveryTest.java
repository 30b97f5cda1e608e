package com.wellerix.hivecommon.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.Test;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.impl.DSILogger;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.core.ImpalaJDBCDriver;
import com.wellerix.impala.core.ImpalaJDBCServerVersionUtils;
import com.wellerix.jdbc.common.JDBCWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import standin.StandInServer;

/**
 * ZooKeeper discovery: the factory finds the stand-in through its znode, passing over a
 * dead ZooKeeper, a missing namespace and a dead server, and the client it makes runs queries.
 */
public class ZooKeeperDiscoveryTest
{
    @Test
    public void discoversTheServer() throws Exception
    {
        DSIDriverSingleton.setInstance(new ImpalaJDBCDriver());
        int closedPort;
        try (ServerSocket free = new ServerSocket(0))
        {
            closedPort = free.getLocalPort();
        }
        StandInServer server = new StandInServer().start();
        try (TestingServer zkServer = new TestingServer(true))
        {
            CountDownLatch connected = new CountDownLatch(1);
            ZooKeeper zk = new ZooKeeper(zkServer.getConnectString(), 10000, e -> connected.countDown());
            connected.await(10, TimeUnit.SECONDS);
            // A server named by its znode, or (under /dead) by the znode's data.
            for (String path : new String[] { "/hiveserver2", "/dead",
                "/hiveserver2/serverUri=127.0.0.1:" + closedPort + ";version=2.7.0;sequence=0000000001",
                "/hiveserver2/serverUri=127.0.0.1:" + server.getPort() + ";version=2.7.0;sequence=0000000002",
                "/dead/node1" })
            {
                zk.create(path, path.endsWith("node1") ? ("127.0.0.1:" + closedPort).getBytes(StandardCharsets.UTF_8) : null,
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            zk.close();

            // A dead ZooKeeper and a missing namespace are passed over; no namespace is /hiveserver2.
            String zkUri = "127.0.0.1:" + zkServer.getPort();
            HiveJDBCSettings settings = settings("127.0.0.1:" + closedPort + "/hiveserver2", zkUri + "/missing", zkUri);
            IHiveClient client = createClient(settings);
            assertEquals(server.getPort(), settings.m_port);
            assertTrue(client instanceof ExtendedHS2Client);
            assertTrue(client.getSchemas().contains("default"));
            client.closeSession();

            try
            {
                createClient(settings(zkUri + "/dead"));
                fail("connected to a dead server");
            }
            catch (ErrorException e)
            {
                assertEquals(HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_ERROR.name(), e.getMessageKeyOrText());
                assertTrue(e.getMessageParams()[0], e.getMessageParams()[0].contains("127.0.0.1:" + closedPort));
            }
        }
        finally
        {
            server.stop();
        }
    }

    private static IHiveClient createClient(HiveJDBCSettings in_settings) throws ErrorException
    {
        return new ZooKeeperEnabledExtendedHS2Factory().createClient(in_settings, new DSILogger("zk"),
            new JDBCWarningListener(Locale.ROOT));
    }

    /** Settings as a connection with zk=in_uris and no authentication has them. */
    private static HiveJDBCSettings settings(String... in_uris)
    {
        HiveJDBCSettings s = new HiveJDBCSettings();
        s.m_platformVersionUtils = new ImpalaJDBCServerVersionUtils();
        s.m_connDBType = "Impala";
        s.m_authMech = AuthMech.NOAUTH;
        s.m_transportMode = TransportMode.BINARY;
        s.m_Schema = "default";
        s.m_rowsFetchedPerBlock = 10000;
        s.m_asyncExecPollInterval = HiveCommonJDBC.DEFAULT_ASYNC_EXEC_POLL_INTERVAL;
        s.m_timeout = 1000;
        s.m_dynamicServerDiscovery = true;
        s.m_zooKeeperServers = in_uris;
        return s;
    }
}
