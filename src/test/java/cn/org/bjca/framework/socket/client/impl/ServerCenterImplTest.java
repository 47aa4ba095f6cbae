/*
 * Checks that ServerCenterImpl fails over to the backup when the only primary stops answering and
 * returns to it when it answers again. Checks run every 100 ms with a mark-down threshold of 2,
 * and each switch notifies observers once, which the test counts to know when a switch has
 * happened.
 */
package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.socket.client.EndPoint;
import cn.org.bjca.framework.socket.client.ServerCenter;
import org.junit.Test;
import stubs.DeviceStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static cn.org.bjca.framework.socket.client.impl.TestSupport.waitFor;
import static org.junit.Assert.*;

public class ServerCenterImplTest {

    @Test
    public void switchesToBackupsAndBackToPrimaries() throws Exception {
        DeviceStub primaryDevice = new DeviceStub(0);
        DeviceStub backupDevice = new DeviceStub(0);
        int primaryPort = primaryDevice.getPort();
        EndPoint primary = new EndPoint("127.0.0.1", primaryPort, 1, false, 1000);
        EndPoint backup = new EndPoint("127.0.0.1", backupDevice.getPort(), 1, true, 1000);
        primary.active();
        backup.active();
        ServerCenter center = ServerCenterImpl.newBuilder()
                .markDownThreshold(2)
                .checkPeriodMs(100)
                .serverInstances(new ArrayList(Arrays.asList(primary)))
                .backServerInstances(new ArrayList(Arrays.asList(backup)))
                .build();
        AtomicInteger notified = new AtomicInteger();
        center.addObserver((o, arg) -> notified.incrementAndGet());
        center.start();
        try {
            // While a primary runs, the backup is left out of the active list.
            assertEquals(Collections.singletonList(primary), center.getActiveHostInfos());

            primaryDevice.close();
            waitFor(() -> notified.get() == 1);
            assertFalse(primary.isRunning());
            assertEquals(Collections.singletonList(backup), center.getActiveHostInfos());

            // Reopened on the same port so the same EndPoint's checks succeed again.
            primaryDevice = new DeviceStub(primaryPort);
            waitFor(() -> notified.get() == 2);
            assertTrue(primary.isRunning());
            assertEquals(Collections.singletonList(primary), center.getActiveHostInfos());
        } finally {
            // Stopped in finally so a failed assertion still stops the center before the devices
            // close.
            center.stop();
            primaryDevice.close();
            backupDevice.close();
        }
    }
}
