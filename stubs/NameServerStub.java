/*
 * NameServerStub: a plain stand-in for the name server, which cannot be had here. It is not the
 * name server: it serves one file as the server list, in the form ServerConfigUpdater reads
 * (version;updatePeriod;nsHost:nsPort;...|ip:port:backup:weight;...), re-read at each request.
 * Its own framing, 4-byte big-endian ints and UTF-8 text:
 *   request:  code, data length, data          (code 100002, data the client's 8-byte version)
 *   response: code, message length, message, data length, data   (code 0 success, 1 next ask)
 *
 * Run on its own: java stubs/NameServerStub.java <port> <file>   (listens on 127.0.0.1:<port>)
 * Tests start it in their own JVM with new NameServerStub(0, file).
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class NameServerStub {
    static final int SUCCESS = 0;
    static final int NEXT_ASK = 1;
    static final int ERROR = 2;
    static final int GET_SERVERS = 100002;

    private final ServerSocket server;
    private final Path file;
    /** requests answered so far */
    public final AtomicInteger requests = new AtomicInteger();

    public NameServerStub(int port, Path file) throws IOException {
        this.file = file;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptAll, "NameServerStub-" + getPort());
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
                Thread handler = new Thread(() -> serve(socket));
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int code;
                try {
                    code = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                OutputStream out = s.getOutputStream();
                if (code != GET_SERVERS || data.length != 8) {
                    writeResponse(out, ERROR, "unknown request " + code, new byte[0]);
                    continue;
                }
                long clientVersion = ByteBuffer.wrap(data).getLong();
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                long version = Long.parseLong(text.substring(0, text.indexOf(';')));
                System.out.println("NameServerStub: client version " + clientVersion + ", file version " + version);
                if (clientVersion == version) {
                    writeResponse(out, NEXT_ASK, "version " + version + " is current", new byte[0]);
                } else {
                    writeResponse(out, SUCCESS, "", text.getBytes(StandardCharsets.UTF_8));
                }
                requests.incrementAndGet();
            }
        } catch (IOException e) {
            System.out.println("NameServerStub: " + e);
        }
    }

    public static void writeResponse(OutputStream out, int code, String message, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
        d.writeInt(code);
        d.writeInt(messageBytes.length);
        d.write(messageBytes);
        d.writeInt(data.length);
        d.write(data);
        d.flush();
    }

    public static void main(String[] args) throws Exception {
        NameServerStub stub = new NameServerStub(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("NameServerStub: listening on 127.0.0.1:" + stub.getPort() + ", serving " + args[1]);
        Thread.currentThread().join();
    }
}
