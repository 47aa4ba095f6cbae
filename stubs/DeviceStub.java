/*
 * DeviceStub: a plain stand-in for the BJCA device, which cannot be had here. It is not the device:
 * it only answers the SVS framing (totalLength, version, businessId, stateId, paramNum as 4-byte
 * big-endian ints, then the length-prefixed parameters, the first pair being the app name) with
 * stateId 0, the request's version and businessId, and the caller's parameters echoed back.
 *
 * Run on its own: java stubs/DeviceStub.java <port>   (listens on 127.0.0.1:<port>)
 * Tests start it in their own JVM with new DeviceStub(0).
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceStub {
    private final ServerSocket server;
    /** connections accepted so far, and those still open */
    public final AtomicInteger accepted = new AtomicInteger();
    public final AtomicInteger open = new AtomicInteger();

    public DeviceStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptAll, "DeviceStub-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                int n = accepted.incrementAndGet();
                open.incrementAndGet();
                System.out.println("DeviceStub: connection " + n + " from " + socket.getRemoteSocketAddress());
                Thread handler = new Thread(() -> serve(socket, n));
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket, int n) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int totalLength;
                try {
                    totalLength = in.readInt();
                } catch (EOFException e) {
                    return; // closed by the peer, with or without a request
                }
                int version = in.readInt();
                int businessId = in.readInt();
                in.readInt(); // stateId
                int paramNum = in.readInt();
                byte[] params = new byte[totalLength - 16];
                in.readFully(params);
                int skip = 4 + ByteBuffer.wrap(params).getInt(); // the app-name pair
                System.out.println("DeviceStub: connection " + n + " request version " + version
                        + " businessId " + businessId + " paramNum " + paramNum);
                out.writeInt(16 + params.length - skip);
                out.writeInt(version);
                out.writeInt(businessId);
                out.writeInt(0);
                out.writeInt(paramNum - 2);
                out.write(params, skip, params.length - skip);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("DeviceStub: connection " + n + " " + e);
        } finally {
            open.decrementAndGet();
        }
    }

    public static void main(String[] args) throws Exception {
        DeviceStub stub = new DeviceStub(Integer.parseInt(args[0]));
        System.out.println("DeviceStub: listening on 127.0.0.1:" + stub.getPort());
        Thread.currentThread().join();
    }
}
