/*
 * Owns one TCP connection to a fixed host and port, configured from the factory's keep-alive, read
 * timeout, connect timeout and idle settings. It connects on construction and can reconnect in
 * place through open; opens and writes stamp lastUsedTime, which isOpen compares against the idle
 * limit.
 */
package cn.org.bjca.framework.socket.client.impl.socket;

import cn.org.bjca.framework.domain.Host;
import cn.org.bjca.framework.exception.BSocketException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 对 Socket 的封装，创建时即已连接；I/O 异常以 BSocketException 抛出
 */
public class BSocket {
    private Host hostInfo = new Host();
    private DefaultBSocketFactory config;
    private Socket socket;
    /**
     * volatile so other threads see the latest stamp; reads through getInputStream never refresh
     * it.
     */
    private volatile long lastUsedTime;

    BSocket(String ip, int port, DefaultBSocketFactory config) {
        this.hostInfo.setHost(ip);
        this.hostInfo.setPort(port);
        this.config = config;
        open();
    }

    /**
     * 重新建立连接
     */
    public void open() {
        // Closing first drops any old connection on reconnect; if that close fails, the
        // BSocketException propagates and no new connection is attempted.
        close();
        try {
            socket = new Socket();
            socket.setKeepAlive(config.keepAlived);
            // A value of 0 for either timeout means waiting without limit, as java.net.Socket
            // defines.
            socket.setSoTimeout(config.maxTimeout);
            socket.connect(new InetSocketAddress(hostInfo.getHost(), hostInfo.getPort()), config.connectTimeout);
            lastUsedTime = System.currentTimeMillis();
        } catch (IOException e) {
            // On failure the field still holds the new unconnected Socket, so isOpen reports
            // false.
            throw new BSocketException(e);
        }
    }

    public InputStream getInputStream() {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            throw new BSocketException(e);
        }
    }

    public void writeAndFlush(byte[] bytes) {
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
            lastUsedTime = System.currentTimeMillis();
        } catch (IOException e) {
            throw new BSocketException(e);
        }
    }

    public boolean isOpen() {
        if (socket == null || socket.isClosed() || !socket.isConnected()) {
            return false;
        }
        // With idleTime 30000 and cancelIdleConnection set, a socket last used 30001 ms ago counts
        // as closed even if the TCP connection is still up.
        return !(config.cancelIdleConnection && System.currentTimeMillis() - lastUsedTime > config.idleTime);
    }

    /**
     * The reference is kept after closing, so a later isOpen sees isClosed and returns false.
     */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                throw new BSocketException(e);
            }
        }
    }

    public Host getHostInfo() {
        return hostInfo;
    }
}
