package com.wellerix.hivecommon.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Finds the server instances registered in ZooKeeper. Each instance is a child znode of the
 * namespace, named "serverUri=host:port;version=...;sequence=..." or holding "host:port" as data.
 */
public class ZookeeperDynamicDiscovery
{
    /** The namespace used when the ZooKeeper URI gives none. */
    private static final String DEFAULT_NAMESPACE = "/hiveserver2";

    /** The session timeout used when no timeout is set, in milliseconds. */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private static final String SERVER_URI = "serverUri=";

    /**
     * Reads the server instances under the namespace.
     *
     * @param zkHost the ZooKeeper host.
     * @param zkPort the ZooKeeper port.
     * @param namespace the namespace znode, such as "/hiveserver2"; empty for the default.
     * @param timeoutMs the connection timeout in milliseconds; 0 for the default.
     * @return the instances as "host:port", or null when the namespace does not exist.
     * @throws Exception if ZooKeeper cannot be reached or read.
     */
    public ArrayList<String> retrieveInfoFromZooKeeper(String zkHost, int zkPort,
            String namespace, int timeoutMs) throws Exception
    {
        // The timeout serves as both the session timeout and the wait for the connection. Zero or
        // negative gives 30000 ms.
        int timeout = (0 < timeoutMs) ? timeoutMs : DEFAULT_TIMEOUT_MS;
        String path = (null == namespace || namespace.isEmpty()) ? DEFAULT_NAMESPACE : namespace;
        // For example, "hiveserver2" becomes "/hiveserver2".
        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }
        // The constructor returns before the session is up, so the latch holds reads until
        // SyncConnected. Other states do not release it, so the wait then ends by timeout.
        final CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(zkHost + ":" + zkPort, timeout, new Watcher()
        {
            @Override
            public void process(WatchedEvent event)
            {
                if (Event.KeeperState.SyncConnected == event.getState())
                {
                    connected.countDown();
                }
            }
        });
        try
        {
            if (!connected.await(timeout, TimeUnit.MILLISECONDS))
            {
                throw new Exception("Timed out connecting to ZooKeeper at " + zkHost + ":"
                        + zkPort);
            }
            ArrayList<String> servers = new ArrayList<String>();
            try
            {
                for (String child : zk.getChildren(path, false))
                {
                    // For example, "serverUri=hs2a:10000;version=3.1.0;sequence=0000000001" gives
                    // "hs2a:10000". Without a ';', the rest of the name is taken.
                    int start = child.indexOf(SERVER_URI);
                    if (0 <= start)
                    {
                        int end = child.indexOf(';', start);
                        servers.add(child.substring(start + SERVER_URI.length(),
                                (0 > end) ? child.length() : end));
                    }
                    else
                    {
                        // A child without "serverUri=" is read for its data. A child with no data
                        // adds nothing.
                        byte[] data = zk.getData(path + "/" + child, false, null);
                        if (null != data)
                        {
                            servers.add(new String(data, StandardCharsets.UTF_8).trim());
                        }
                    }
                }
            }
            catch (KeeperException.NoNodeException e)
            {
                // Null means the namespace is missing. An empty list means it exists but has no
                // instances.
                return null;
            }
            return servers;
        }
        finally
        {
            // Closed on every path, including the connection timeout.
            zk.close();
        }
    }
}
