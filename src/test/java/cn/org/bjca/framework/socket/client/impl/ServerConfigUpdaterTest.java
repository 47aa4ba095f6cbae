/*
 * Tests how instances are loaded from a name server, from the local copy when no name server
 * answers, and refreshed on a schedule, using NameServerStub serving servers.txt. The list text is
 * version;updatePeriod;nameServer|ip:port:backup:weight;... with backup 0 or 1. setUp points
 * user.home at a temporary folder, because the local copy is written to
 * servernodeconfig/<group>/server_config.data beneath it; tearDown restores the property and
 * closes both devices. A last test drives SocketConstraintValidator over a socket pair.
 */
package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.domain.NameServer;
import cn.org.bjca.framework.exception.ConstraintViolationException;
import cn.org.bjca.framework.socket.client.EndPoint;
import cn.org.bjca.framework.socket.client.ServerCenter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.DeviceStub;
import stubs.NameServerStub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static cn.org.bjca.framework.socket.client.impl.TestSupport.*;
import static org.junit.Assert.*;

public class ServerConfigUpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String userHome;
    private DeviceStub device;
    private DeviceStub backup;
    private Path serverList;

    @Before
    public void setUp() throws IOException {
        userHome = System.getProperty("user.home");
        // Set before any client starts so the local copy lands in the temporary folder and leaves
        // no file behind.
        System.setProperty("user.home", folder.getRoot().getPath());
        device = new DeviceStub(0);
        backup = new DeviceStub(0);
        serverList = folder.newFile("servers.txt").toPath();
    }

    @After
    public void tearDown() throws IOException {
        System.setProperty("user.home", userHome);
        device.close();
        backup.close();
    }

    private static Set nameServers(int port) {
        NameServer nameServer = new NameServer();
        nameServer.setHost("127.0.0.1");
        nameServer.setPort(port);
        Set nameServers = new HashSet();
        nameServers.add(nameServer);
        return nameServers;
    }

    private static void write(Path file, String text) throws IOException {
        // The group directories do not exist until a client writes the local copy, so they are
        // created first.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private Path localFile(String group) {
        return folder.getRoot().toPath().resolve("servernodeconfig").resolve(group).resolve("server_config.data");
    }

    private NioClientImpl startClient(String group, Set nameServers) {
        // Instances null and name servers given: the list must come from a name server or from the
        // local copy.
        NioClientImpl client = new NioClientImpl(group, pool(true), 60000, 3, nameServers, null, 60000, 1, 1000);
        client.init();
        client.start();
        return client;
    }

    @Test
    public void clientTakesItsServersFromTheNameServer() throws Exception {
        NameServerStub nameServer = new NameServerStub(0, serverList);
        // Version 5, period 60000, the stub itself as name server, then the device as primary with
        // weight 2 and the backup device flagged 1 with weight 1.
        write(serverList, "5;60000;127.0.0.1:" + nameServer.getPort() + "|127.0.0.1:" + device.getPort() + ":0:2;127.0.0.1:"
                + backup.getPort() + ":1:1");
        try {
            NioClientImpl client = startClient("nsGroup", nameServers(nameServer.getPort()));
            List instances = client.getWorkInstances();
            // getWorkInstances holds only the primary; the backup entry is kept apart.
            assertEquals(1, instances.size());
            EndPoint endPoint = (EndPoint) instances.get(0);
            assertEquals(device.getPort(), endPoint.getPort());
            assertEquals(2, endPoint.getWeight());
            assertFalse(endPoint.isBackup());

            // Both entries, backup included, are saved to the local copy.
            String local = new String(Files.readAllBytes(localFile("nsGroup")), StandardCharsets.UTF_8);
            assertTrue(local.contains("127.0.0.1:" + device.getPort() + ":0:2"));
            assertTrue(local.contains("127.0.0.1:" + backup.getPort() + ":1:1"));

            assertEquals(0, send(client).getStateId());
        } finally {
            nameServer.close();
        }
    }

    @Test
    public void clientFallsBackToTheLocalFile() throws Exception {
        try {
            // No name server answers and no local copy exists yet, so start fails with this exact
            // message.
            startClient("localGroup", nameServers(closedPort()));
            fail();
        } catch (RuntimeException e) {
            assertEquals("无法找到可用文件！请检查客户端配置", e.getMessage());
        }
        // A local copy with version -1 and no name-server entries is enough to start.
        write(localFile("localGroup"), "-1;0|127.0.0.1:" + device.getPort() + ":0:1");
        NioClientImpl client = startClient("localGroup", nameServers(closedPort()));
        List instances = client.getWorkInstances();
        assertEquals(1, instances.size());
        assertEquals(device.getPort(), ((EndPoint) instances.get(0)).getPort());
        assertEquals(0, send(client).getStateId());
    }

    @Test
    public void updaterTakesOnlyANewerVersion() throws Exception {
        NameServerStub nameServer = new NameServerStub(0, serverList);
        String head = ";100;127.0.0.1:" + nameServer.getPort() + "|127.0.0.1:" + device.getPort() + ":0:1";
        write(serverList, "1" + head);
        TimerSchedulerWorker worker = new TimerSchedulerWorker();
        // The updater and the center share one worker, and the center takes its instances from the
        // updater rather than from the empty lists.
        ServerConfigUpdater updater = new ServerConfigUpdater("updGroup", nameServers(nameServer.getPort()), 100, worker);
        ServerCenter center = ServerCenterImpl.newBuilder()
                .serverConfigUpdater(updater)
                .schedulerWorker(worker)
                .serverInstances(new ArrayList())
                .backServerInstances(new ArrayList())
                .workInstanceSocketPool(pool(true))
                .build();
        AtomicInteger updates = new AtomicInteger();
        updater.addObserver((o, arg) -> updates.incrementAndGet());
        try {
            updater.startUpdate();
            // startUpdate has fetched the list before it returns, since the instance is visible at
            // once.
            assertEquals(1, center.getWorkerInstances().size());

            waitFor(() -> nameServer.requests.get() >= 3); // the scheduled runs: NEXT_ASK
            // Version 1 is still current, so the scheduled runs bring no change and observers are
            // not notified again.
            assertEquals(1, updates.get());
            assertEquals(1, center.getWorkerInstances().size());

            // Version 2 adds the backup device as a second primary; the new version reaches the
            // center, the observers and the local copy.
            write(serverList, "2" + head + ";127.0.0.1:" + backup.getPort() + ":0:1");
            waitFor(() -> center.getWorkerInstances().size() == 2);
            assertNotNull(find(center.getWorkerInstances(), backup.getPort()));
            assertEquals(2, updates.get());
            String local = new String(Files.readAllBytes(localFile("updGroup")), StandardCharsets.UTF_8);
            assertTrue(local.contains("127.0.0.1:" + backup.getPort()));

            // Version 3 lists only the second device, so the first is dropped from the active
            // list.
            write(serverList, "3;100;127.0.0.1:" + nameServer.getPort() + "|127.0.0.1:" + backup.getPort() + ":0:1");
            waitFor(() -> center.getActiveHostInfos().size() == 1);
            assertEquals(1, center.getWorkerInstances().size());
            assertNull(find(center.getActiveHostInfos(), device.getPort()));
        } finally {
            center.stop();
            nameServer.close();
        }
    }

    @Test
    public void validatorReadsThePeersVerdict() throws Exception {
        // An in-process socket pair: client is examined while peer writes responses in the name
        // server framing.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket peer = server.accept()) {
            SocketConstraintValidator validator = new SocketConstraintValidator();
            // The response is written before examine, which reads it; code 0 passes without an
            // exception.
            NameServerStub.writeResponse(peer.getOutputStream(), 0, "", new byte[0]);
            validator.examine(client);

            // A non-zero code makes examine throw with the peer's message and code.
            NameServerStub.writeResponse(peer.getOutputStream(), 7, "too many connections", new byte[0]);
            try {
                validator.examine(client);
                fail();
            } catch (ConstraintViolationException e) {
                assertEquals("too many connections", e.getMessage());
                assertEquals(7, e.getCode());
            }
        }
    }
}
