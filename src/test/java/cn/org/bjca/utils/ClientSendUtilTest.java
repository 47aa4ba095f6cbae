/*
 * Tests ClientSendUtil end to end through GroupBuilder: a round trip to DeviceStub on pooled
 * sockets, the error when the server closes without answering, and how makeParamList encodes each
 * argument type.
 */
package cn.org.bjca.utils;

import cn.org.bjca.exceptions.CommonClientException;
import cn.org.bjca.tcp.Group;
import cn.org.bjca.tcp.GroupBuilder;
import cn.org.bjca.tcp.bean.ConfigBean;
import cn.org.bjca.tcp.bean.DeviceBean;
import cn.org.bjca.tcp.bean.MessageEntity;
import cn.org.bjca.tcp.bean.ParamEntity;
import org.junit.Test;
import stubs.DeviceStub;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import static cn.org.bjca.framework.socket.client.impl.TestSupport.waitFor;
import static org.junit.Assert.*;

public class ClientSendUtilTest {
    private final ClientSendUtil util = new ClientSendUtil();

    @Test
    public void groupFromInitGroupSendsAndReceives() throws Exception {
        DeviceStub device = new DeviceStub(0);
        try {
            ConfigBean confBean = new ConfigBean();
            confBean.setMinIdlePerInstance(2);
            confBean.setShortConnection(false);
            DeviceBean deviceBean = new DeviceBean("127.0.0.1", device.getPort());
            Group group = GroupBuilder.initGroup("echoGroup", confBean, deviceBean);
            waitFor(() -> device.accepted.get() == 3); // two pooled sockets and the instance check
            // initGroup returns the same Group for a name already built.
            assertSame(group, GroupBuilder.initGroup("echoGroup", confBean, deviceBean));

            MessageEntity reply = util.sendAndReceiveMsg(group, 9, util.makeParamList("ab", 7));
            assertEquals(0, reply.getStateId());
            // DeviceStub echoes the caller's parameters, each as a 4-byte length then its bytes:
            // "ab" as 2 bytes, 7 as a 4-byte big-endian int.
            assertArrayEquals(new byte[]{0, 0, 0, 2, 'a', 'b', 0, 0, 0, 4, 0, 0, 0, 7}, reply.getParamBody());
            // No new accept: the send reused one of the pooled sockets.
            assertEquals(3, device.accepted.get());
        } finally {
            device.close();
        }
    }

    @Test
    public void serverClosingWithoutAnswerIsAnError() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Accepts each connection, shuts its output at once and drains the input until the client
        // closes; it exits when accept fails after server.close().
        Thread silent = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.shutdownOutput();
                    InputStream in = socket.getInputStream();
                    while (in.read() != -1) {
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        silent.setDaemon(true);
        silent.start();
        try {
            ConfigBean confBean = new ConfigBean();
            confBean.setMinIdlePerInstance(0);
            Group group = GroupBuilder.initGroup("silentGroup", confBean, new DeviceBean("127.0.0.1", server.getLocalPort()));
            util.sendAndReceiveMsg(group, 3, util.makeParamList("x"));
            fail();
        } catch (CommonClientException e) {
            // The error message names the businessId of the failed call.
            assertTrue(e.getMessage().contains("businessId = 3"));
        } finally {
            server.close();
        }
    }

    @Test
    public void makeParamListKeepsOrderAndRefusesOtherTypes() throws Exception {
        List<ParamEntity> params = util.makeParamList("abc", true, new byte[]{1, 2}, 7, null);
        assertEquals(5, params.size());
        // Strings become UTF-8 bytes, true a single byte 1, byte arrays stay as given, ints four
        // big-endian bytes and null an empty array; order is kept.
        assertArrayEquals("abc".getBytes("UTF-8"), params.get(0).toBytes());
        assertArrayEquals(new byte[]{1}, params.get(1).toBytes());
        assertArrayEquals(new byte[]{1, 2}, params.get(2).toBytes());
        assertArrayEquals(new byte[]{0, 0, 0, 7}, params.get(3).toBytes());
        assertArrayEquals(new byte[0], params.get(4).toBytes());
        try {
            // Other types such as Long are refused, and the message names the class.
            util.makeParamList("abc", 5L);
            fail();
        } catch (CommonClientException e) {
            assertTrue(e.getMessage().contains("java.lang.Long"));
        }
    }
}
