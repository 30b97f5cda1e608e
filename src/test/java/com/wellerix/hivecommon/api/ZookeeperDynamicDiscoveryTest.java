package com.wellerix.hivecommon.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.Test;

public class ZookeeperDynamicDiscoveryTest
{
    @Test
    public void readsServerZnodes() throws Exception
    {
        try (TestingServer server = new TestingServer(true))
        {
            CountDownLatch connected = new CountDownLatch(1);
            ZooKeeper zk = new ZooKeeper(server.getConnectString(), 10000, e -> {
                if (Watcher.Event.KeeperState.SyncConnected == e.getState())
                {
                    connected.countDown();
                }
            });
            connected.await(10, TimeUnit.SECONDS);
            create(zk, "/hiveserver2", null);
            create(zk, "/hiveserver2/serverUri=h1:21050;version=2.7;sequence=0000000001", null);
            create(zk, "/impala", null);
            create(zk, "/impala/node1", "h2:21051");
            zk.close();

            ZookeeperDynamicDiscovery discovery = new ZookeeperDynamicDiscovery();
            int port = server.getPort();
            assertEquals(Arrays.asList("h1:21050"),
                    discovery.retrieveInfoFromZooKeeper("localhost", port, "", 0));
            assertEquals(Arrays.asList("h2:21051"),
                    discovery.retrieveInfoFromZooKeeper("localhost", port, "impala", 5000));
            assertNull(discovery.retrieveInfoFromZooKeeper("localhost", port, "/missing", 5000));
        }
    }

    @Test
    public void unreachableZooKeeperThrows() throws Exception
    {
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        try
        {
            new ZookeeperDynamicDiscovery().retrieveInfoFromZooKeeper("localhost", port, "", 1000);
            fail("expected a connection failure");
        }
        catch (Exception expected)
        {
            // The factory records the failure and tries the next ZooKeeper.
        }
    }

    private static void create(ZooKeeper zk, String path, String data) throws Exception
    {
        zk.create(path, null == data ? null : data.getBytes(StandardCharsets.UTF_8),
                ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }
}
