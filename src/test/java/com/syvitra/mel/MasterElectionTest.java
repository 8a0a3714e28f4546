/*
 * Starts Spring contexts that scan the library package against an embedded ZooKeeper, which each
 * test opens and closes. It then checks what was reported through the Recorder callbacks and the
 * completion event. Several contexts that share one callable class compete as nodes of one
 * election, while distinct callable classes run separate elections.
 */
package com.syvitra.mel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvitra.mel.core.impl.BeanHandler;
import com.syvitra.mel.event.ElectionCompletionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// Each test joins mel as an application does, against a real ZooKeeper at the address mel.properties names.
public class MasterElectionTest {

    /**
     * Fields use boxed types and stay null until their callback runs, so the tests can tell "never
     * called" apart from false. The class is abstract so that First and Second can be distinct
     * bean types.
     */
    public abstract static class Recorder implements MasterElectionCallable, ApplicationListener<ElectionCompletionEvent> {
        String nodeId;
        Boolean master;
        String designated;
        String event;
        /**
         * Lets the failover test wait for a designation that arrives asynchronously after the node
         * is deleted.
         */
        final CountDownLatch designatedMaster = new CountDownLatch(1);

        @Override
        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        @Override
        public void setMaster(boolean master) {
            this.master = master;
        }

        @Override
        public void designatedMaster() {
            designated = "MASTER";
            designatedMaster.countDown();
        }

        @Override
        public void designatedSlave() {
            designated = "SLAVE";
        }

        @Override
        public void onApplicationEvent(ElectionCompletionEvent completion) {
            event = completion.getMessage();
        }
    }

    public static class First extends Recorder {
    }

    public static class Second extends Recorder {
    }

    private TestingServer server;

    @Before
    public void startServer() throws Exception {
        // Binds the fixed port rather than a random one, because the contexts connect to their own
        // configured address and not to getConnectString.
        server = new TestingServer(2181);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Calls refresh after register so that the callable beans exist when the scanned library beans
     * start up.
     */
    private static ApplicationContext start(Class<?>... callables) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.scan("com.syvitra.mel");
        context.register(callables);
        context.refresh();
        return context;
    }

    @Test
    public void lowestNodeIsMasterOthersSlaveAndEachContextHearsSuccess() {
        // The context started first is expected to win. Both node ids are expected to sit under a
        // node named after the callable class.
        First master = start(First.class).getBean(First.class);
        First slave = start(First.class).getBean(First.class);
        assertEquals(asList(true, "MASTER", "SUCCESS"), asList(master.master, master.designated, master.event));
        assertEquals(asList(false, "SLAVE", "SUCCESS"), asList(slave.master, slave.designated, slave.event));
        assertTrue(master.nodeId.startsWith("/election/" + First.class.getName() + "/p_"));
        assertTrue(slave.nodeId.startsWith("/election/" + First.class.getName() + "/p_"));
    }

    @Test
    public void eachCallableClassContestsItsOwnNode() {
        ApplicationContext context = start(First.class, Second.class);
        assertEquals("MASTER", context.getBean(First.class).designated);
        assertEquals("MASTER", context.getBean(Second.class).designated);
    }

    @Test
    public void slaveBecomesMasterWhenMasterNodeIsDeleted() throws Exception {
        First master = start(First.class).getBean(First.class);
        First slave = start(First.class).getBean(First.class);
        // A separate client deletes the master's node, as a lost session would.
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100))) {
            client.start();
            client.delete().forPath(master.nodeId);
        }
        // Waits up to ten seconds for the slave's designatedMaster.
        assertTrue(slave.designatedMaster.await(10, TimeUnit.SECONDS));
        assertEquals(true, slave.master);
    }

    @Test
    public void contextStartsAndDesignatesNothingAndHearsNoSuccessWithoutServer() throws Exception {
        // With the server stopped, context startup must still complete without any callbacks
        // running.
        server.stop();
        ApplicationContext context = start(First.class, Second.class);
        for (Recorder node : asList(context.getBean(First.class), context.getBean(Second.class))) {
            assertEquals(asList(null, null, null), asList(node.master, node.designated, node.event));
        }
    }

    @Test
    public void startOnInterruptedThreadKeepsInterruptAndHearsNoSuccess() {
        Thread.currentThread().interrupt();
        First node = start(First.class).getBean(First.class);
        // Thread.interrupted also clears the flag, so the runner thread is not left interrupted
        // for later tests.
        assertTrue(Thread.interrupted());
        assertNull(node.event);
    }

    @Test
    public void beanHandlerReturnsTheContextsBean() {
        // Expects the static BeanHandler lookup to return the same instance the newest context
        // holds.
        assertSame(start(First.class).getBean(First.class), BeanHandler.get(First.class));
    }
}
