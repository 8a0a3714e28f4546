/*
 * Takes part in one leader election for one callback bean. Construction connects to ZooKeeper with
 * settings from the properties file, run creates the election root and this node's own child, and
 * contestForLeader decides the role. The node whose child name sorts first becomes master. Every
 * other node watches the child just before its own and contests again when that child is deleted,
 * so leadership passes along the sorted list.
 */
package com.syvitra.mel.core.impl;

import com.syvitra.mel.MasterElectionCallable;
import com.syvitra.mel.internal.IServiceNode;
import com.syvitra.mel.zookeeper.plugin.ZooKeeperService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNode implements Runnable, IServiceNode {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceNode.class);
    private static final String PROCESS_NODE_PREFIX = "/p_";

    private String id;
    // Reference to ZooKeeper
    private ZooKeeperService zooKeeperService;
    // Node paths
    private String processNodePath;
    private String watchedNodePath;
    private String leaderElectionNode;

    private MasterElectionCallable masterElectionCallable;

    public ServiceNode(MasterElectionCallable masterElectionCallable, String leaderElectionNode) {
        this.leaderElectionNode = leaderElectionNode;
        this.masterElectionCallable = masterElectionCallable;
        init();
    }

    protected void init() {
        UUID uuid = UUID.randomUUID();
        // The id only labels log lines; it joins a random UUID with the election path.
        this.id = uuid.toString() + "#" + this.leaderElectionNode;
        ZooKeeperConfig zkConfig = new ZooKeeperConfig();
        this.zooKeeperService = new ZooKeeperService(zkConfig.getZkUrl(), zkConfig.getZkSessionTimeout(), zkConfig.isRetryForever(), zkConfig.getSleepBeforeRetry());
        zooKeeperService.init(event -> {
            // Reacts only to deletion of the node currently watched, matching its path without
            // regard to case.
            if (Watcher.Event.EventType.NodeDeleted.equals(event.getType()) && event.getPath().equalsIgnoreCase(this.watchedNodePath)) {
                startElection();
            }
        });
    }


    private void contestForLeader() {
        List<String> childNodePaths = this.zooKeeperService.getChildren(this.leaderElectionNode);
        Collections.sort(childNodePaths);
        // Matches on the last path segment of this node's own path. E.g. sorted children [a, b, c]
        // with own segment b give index 1, so this node watches <root>/a and becomes a slave.
        int index = childNodePaths.indexOf(this.processNodePath.substring(this.processNodePath.lastIndexOf('/') + 1));
        if (index == 0) {
            LOG.info("[Node: " + this.id + "] New leader! using " + this.leaderElectionNode + " node");
            masterElectionCallable.setMaster(true);
            masterElectionCallable.designatedMaster();
        } else {
            String watchedNodeShortPath = childNodePaths.get(index - 1);
            this.watchedNodePath = this.leaderElectionNode + "/" + watchedNodeShortPath;
            LOG.info("[Node: " + this.id + "] - Setting watch on node with path: " + this.watchedNodePath);
            this.zooKeeperService.watch(this.watchedNodePath);
            masterElectionCallable.setMaster(false);
            masterElectionCallable.designatedSlave();
        }
    }

    @Override
    public void run() {
        LOG.info("Node with id: " + this.id + " has started! using " + this.leaderElectionNode + " node");
        String rootNodePath = this.zooKeeperService.create(this.leaderElectionNode, false);
        // A null path from create means failure; the exception ends this task, so NodeHandler's
        // get() sees an ExecutionException and shuts the executor down.
        if (rootNodePath == null) {
            throw new RuntimeException("Unable to create/access leader election root node with path: " + this.leaderElectionNode);
        }
        this.processNodePath = this.zooKeeperService.create(rootNodePath + PROCESS_NODE_PREFIX, true);
        if (this.processNodePath == null) {
            throw new RuntimeException("Unable to create/access process node with path: " + this.leaderElectionNode);
        }
        LOG.debug("[Node: " + this.id + "] Process node created with path: " + this.processNodePath);
        // The callback receives its own node path before it learns its role.
        masterElectionCallable.setNodeId(processNodePath);
        contestForLeader();
    }

    public void startElection() {
        contestForLeader();
    }

}
