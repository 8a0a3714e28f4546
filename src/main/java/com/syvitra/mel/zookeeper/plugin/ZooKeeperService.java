/*
 * Wraps a Curator ZooKeeper client for election use: creating nodes, listing children and setting
 * watches. The constructor builds the client, and init must run before watch, since init stores
 * the watcher that watch registers and also starts the client. Creation failures come back as a
 * null path, while read and watch failures throw IllegalStateException.
 */
package com.syvitra.mel.zookeeper.plugin;

import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryForever;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperService {

    private static final Logger LOG = LoggerFactory.getLogger(ZooKeeperService.class);

    private final CuratorFramework client;
    private Watcher watcher;

    public ZooKeeperService(String url, int sessionTimeout, boolean retryForever, long sleepBeforeRetry) {
        // RetryForever keeps retrying at this interval, and RetryOneTime retries once; the long
        // interval is narrowed to int.
        RetryPolicy retryPolicy = retryForever ? new RetryForever((int) sleepBeforeRetry) : new RetryOneTime((int) sleepBeforeRetry);
        // The same value is used for both the session timeout and the connection timeout.
        this.client = CuratorFrameworkFactory.newClient(url, sessionTimeout, sessionTimeout, retryPolicy);
    }

    public void init(Watcher watcher) {
        this.watcher = watcher;
        client.start();
    }

    public String create(String path, boolean ephemeralSequential) {
        try {
            if (ephemeralSequential) {
                // ZooKeeper appends a sequence number to ephemeral sequential nodes, so the
                // returned path differs from the one given, and the node disappears when the
                // session ends. Parents are not created here, so a missing parent ends in the
                // generic catch and null.
                return client.create().withMode(CreateMode.EPHEMERAL_SEQUENTIAL).forPath(path);
            }
            client.create().creatingParentsIfNeeded().forPath(path);
        } catch (KeeperException.NodeExistsException e) {
            LOG.debug("Node already exists: " + path);
        } catch (Exception e) {
            LOG.error("Unable to create node: " + path, e);
            return null;
        }
        return path;
    }

    public List<String> getChildren(String path) {
        try {
            // ZooKeeper returns child names relative to the path, in no guaranteed order.
            return client.getChildren().forPath(path);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read children of node: " + path, e);
        }
    }

    public void watch(String path) {
        try {
            // An exists watch is set even when the node is absent. ZooKeeper watches fire once, so
            // each further event needs another call.
            client.checkExists().usingWatcher(watcher).forPath(path);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to watch node: " + path, e);
        }
    }
}
