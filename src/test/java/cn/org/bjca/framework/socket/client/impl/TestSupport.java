/*
 * Shared helpers for the client tests: free ports, polling waits, instance maps, socket pools and
 * a one-call send through Group.
 */
package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.socket.client.EndPoint;
import cn.org.bjca.framework.socket.client.NioClient;
import cn.org.bjca.protocol.SVSSerializer;
import cn.org.bjca.tcp.Group;
import cn.org.bjca.tcp.bean.MessageEntity;
import cn.org.bjca.utils.ClientSendUtil;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

public class TestSupport {

    /** a port of 127.0.0.1 that nothing listens on */
    public static int closedPort() throws IOException {
        // Binds port 0 to get a free port, then closes it on return so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms for up to 5 seconds, then asserts once more, so a condition that never
     * holds fails the test instead of hanging it.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Keys host, port, backup and weight, the form passed to NioClientImpl as instances in these
     * tests.
     */
    public static Map instance(int port, boolean backup, int weight) {
        Map instance = new HashMap();
        instance.put("host", "127.0.0.1");
        instance.put("port", port);
        instance.put("backup", backup);
        instance.put("weight", weight);
        return instance;
    }

    public static WorkInstanceSocketPool pool(boolean shortConnection) {
        return pool(shortConnection, 60000);
    }

    public static WorkInstanceSocketPool pool(boolean shortConnection, long idleTime) {
        GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
        // minIdle 0 keeps the pool from opening sockets ahead of a send, which the accept counts
        // in the tests rely on.
        config.minIdle = 0;
        return new WorkInstanceSocketPool(shortConnection, new SocketPoolFactory(3000, 1000, idleTime, true), config);
    }

    public static MessageEntity send(NioClient client) throws Exception {
        ClientSendUtil util = new ClientSendUtil();
        // Sends businessId 1 with one parameter, "ping", and returns the reply.
        return util.sendAndReceiveMsg(new Group(client, new SVSSerializer()), 1, util.makeParamList("ping"));
    }

    /**
     * Returns null when no endpoint has the port.
     */
    public static EndPoint find(List endPoints, int port) {
        for (Object endPoint : endPoints) {
            if (((EndPoint) endPoint).getPort() == port) {
                return (EndPoint) endPoint;
            }
        }
        return null;
    }
}
