/*
 * Runs leader election once at startup: after injection a single-thread executor is handed to
 * NodeHandler, and a SUCCESS completion event is published only if that executor was not shut down
 * during the run.
 */
package com.syvitra.mel.core.impl;

import com.syvitra.mel.event.EventPublisher;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class MasterSlave {

    @Inject
    private NodeHandler nodeHandler;

    @Inject
    private EventPublisher publisher;

    private static final String SUCCESS = "SUCCESS";

    @PostConstruct
    protected void executeLeaderElection() throws IOException {
        ExecutorService service = Executors.newSingleThreadExecutor();
        // Returns only after every election bean has been tried in turn, because trigger waits on
        // each task.
        nodeHandler.trigger(service);
        // NodeHandler shuts the service down when an election fails
        if (!service.isShutdown()) {
            publisher.publishElectionCompletionEvent(SUCCESS);
        }
    }

}
