/*
 * Declares one operation, startElection, that begins an election.
 */
package com.syvitra.mel.internal;

public interface IServiceNode {

    void startElection();
}
