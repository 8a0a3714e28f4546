/*
 * Starts one election per MasterElectionCallable bean in the context, running them one after
 * another on the given executor. Each bean gets its own election path built from its class name. A
 * failure shuts the shared executor down, which callers read as a failed election.
 */
package com.syvitra.mel.core.impl;

import com.syvitra.mel.MasterElectionCallable;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;

@Named
@Lazy
public class NodeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(NodeHandler.class);

    @Inject
    private ApplicationContext context;

    private static final String ELECTION_GROUPING_NODE = "/election/";

    public void trigger(ExecutorService service) {
        Map<String, MasterElectionCallable> beans = context.getBeansOfType(MasterElectionCallable.class);

        beans.entrySet()
                .stream()
                .forEach(entry -> {
                    try {
                        // The path is the grouping node plus the bean's class name, e.g.
                        // /election/com.example.Job; get() makes the loop wait for this run to
                        // finish before submitting the next.
                        Future<?> status = service.submit(new ServiceNode(entry.getValue(), ELECTION_GROUPING_NODE + entry.getValue().getClass().getName()));
                        status.get();
                    } catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        LOG.error("Leader Election Error", e);
                        // After shutdown, later submits throw RejectedExecutionException, which is
                        // caught here too, so the remaining beans are only logged as errors.
                        service.shutdown();
                    }
                });
    }
}
