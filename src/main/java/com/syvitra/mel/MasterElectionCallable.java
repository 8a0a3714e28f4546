/*
 * Callbacks through which a bean learns its election node id and outcome.
 */
package com.syvitra.mel;

public interface MasterElectionCallable {

    void setNodeId(String nodeId);

    void setMaster(boolean master);

    void designatedMaster();

    void designatedSlave();
}
