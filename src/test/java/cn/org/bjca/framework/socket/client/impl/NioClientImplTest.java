/*
 * Exercises NioClientImpl against a local DeviceStub: retrying past and marking down a refusing
 * instance, short versus pooled connections counted by accepted sockets, the error paths, and the
 * weighted selector. Each client is built with name servers null so its instances come from the
 * given maps, then init and start are called in that order. The device is closed after each test.
 */
package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.exception.BSocketException;
import cn.org.bjca.framework.socket.client.EndPoint;
import cn.org.bjca.framework.socket.client.exception.NoValidInstanceException;
import cn.org.bjca.framework.socket.client.impl.loadbalance.DefaultHostSelector;
import org.junit.After;
import org.junit.Test;
import stubs.DeviceStub;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static cn.org.bjca.framework.socket.client.impl.TestSupport.*;
import static org.junit.Assert.*;

public class NioClientImplTest {
    private DeviceStub device;

    @After
    public void closeDevice() throws Exception {
        if (device != null) {
            device.close();
        }
    }

    private NioClientImpl startClient(String name, WorkInstanceSocketPool pool, Set instances, int retryCount) {
        NioClientImpl client = new NioClientImpl(name, pool, 60000, 3, null, instances, 60000, retryCount, 1000);
        client.init();
        client.start();
        return client;
    }

    @Test
    public void retriesAndMarksDownARefusingInstance() throws Exception {
        device = new DeviceStub(0);
        int downPort = closedPort();
        NioClientImpl client = startClient("retry", pool(true),
                new HashSet(Arrays.asList(instance(device.getPort(), false, 1), instance(downPort, false, 1))), 2);
        EndPoint down = find(client.getWorkInstances(), downPort);
        assertEquals(2, down.getErrorCount()); // the check at start counts markDownThreshold - 1 failures
        assertTrue(down.isRunning());

        // With retryCount 2 a send that lands on the refusing port moves on to the device, so all
        // four sends succeed while the third failure stops the instance.
        for (int i = 0; i < 4; i++) {
            assertEquals(0, send(client).getStateId());
        }
        assertEquals(3, down.getErrorCount());
        assertFalse(down.isRunning());

        // Once stopped, the refusing instance is skipped: each of the four short-connection sends
        // opens exactly one new device socket and the error count stays at 3.
        int accepted = device.accepted.get();
        for (int i = 0; i < 4; i++) {
            assertEquals(0, send(client).getStateId());
        }
        assertEquals(3, down.getErrorCount());
        assertEquals(accepted + 4, device.accepted.get());
    }

    @Test
    public void shortConnectionsOpenPerSendPooledOnesAreReused() throws Exception {
        device = new DeviceStub(0);
        Set instances = new HashSet(Arrays.asList(instance(device.getPort(), false, 1)));
        NioClientImpl shortClient = startClient("short", pool(true), instances, 1);
        waitFor(() -> device.accepted.get() == 1 && device.open.get() == 0); // the instance check has closed
        send(shortClient);
        send(shortClient);
        // One accept from the instance check plus one per send: 1 + 2 = 3.
        assertEquals(3, device.accepted.get());
        waitFor(() -> device.open.get() == 0);

        NioClientImpl pooledClient = startClient("pooled", pool(false), instances, 1);
        waitFor(() -> device.accepted.get() == 4 && device.open.get() == 0);
        send(pooledClient);
        send(pooledClient);
        // Both sends share one pooled socket, so there is only one more accept (4 + 1 = 5) and
        // that socket stays open.
        assertEquals(5, device.accepted.get());
        assertEquals(1, device.open.get());

        NioClientImpl idleClient = startClient("idle", pool(false, 50), instances, 1);
        waitFor(() -> device.accepted.get() == 6);
        send(idleClient);
        Thread.sleep(100);
        send(idleClient); // idle longer than idleTime: reopened
        // 6 after start, 7 for the first send, 8 for the reopened socket.
        assertEquals(8, device.accepted.get());
    }

    @Test
    public void sendErrorPaths() throws Exception {
        // A null instance set leaves nothing to pick, and the exception message names the group.
        NioClientImpl empty = startClient("emptyGroup", pool(true), null, 1);
        try {
            send(empty);
            fail();
        } catch (NoValidInstanceException e) {
            assertTrue(e.getMessage().contains("emptyGroup"));
        }

        NioClientImpl allDown = startClient("allDown", pool(false),
                new HashSet(Arrays.asList(instance(closedPort(), false, 1))), 1);
        try {
            send(allDown);
            fail();
        } catch (RuntimeException e) {
            // The only instance refuses, so the failure is wrapped twice: the BSocketException
            // carries the raw ConnectException.
            assertEquals("Call Remote Machine Error", e.getMessage());
            assertTrue(e.getCause() instanceof BSocketException);
            assertTrue(e.getCause().getCause() instanceof ConnectException);
        }
    }

    @Test
    public void selectorPicksByWeightAndSkipsStopped() {
        EndPoint heavy = new EndPoint("127.0.0.1", 1, 2, false, 1000);
        EndPoint light = new EndPoint("127.0.0.1", 2, 1, false, 1000);
        heavy.active();
        light.active();
        DefaultHostSelector selector = new DefaultHostSelector();
        assertNull(selector.select());
        selector.update(Arrays.asList(heavy, light));
        int heavyPicks = 0;
        for (int i = 0; i < 30; i++) {
            if (selector.select() == heavy) {
                heavyPicks++;
            }
        }
        // Weights 2 and 1 give exactly 20 of 30 picks to heavy, so selection is a deterministic
        // rotation rather than random.
        assertEquals(20, heavyPicks);
        heavy.markStop();
        // Stopped instances are skipped while another one runs.
        assertSame(light, selector.select());
        assertSame(light, selector.select());
        light.markStop();
        // With every instance stopped, select still returns one rather than null.
        assertNotNull(selector.select());
    }
}
