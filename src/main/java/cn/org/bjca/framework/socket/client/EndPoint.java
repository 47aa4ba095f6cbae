/*
 * Describes one server instance by address, weight and backup flag, and carries the state other
 * code shares about it: a running flag, an error counter and a socket pool. The flag and pool are
 * volatile and the counter atomic, so checker and sender threads see each other's updates.
 * checkStatus probes reachability with a fresh TCP connect, and identity rests on ip and port
 * alone.
 */
package cn.org.bjca.framework.socket.client;

import cn.org.bjca.framework.socket.client.impl.WorkInstanceSocketPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 服务实例：ip、端口、权重、是否备机，以及运行状态和错误计数
 */
public class EndPoint {
    private String ip;
    private int port;
    private int weight;
    private boolean backup;
    private int connectTimeout;

    /**
     * Starts false: a new instance counts as stopped until active() or setRunning() is called.
     */
    private volatile boolean running = false;
    private AtomicInteger errorCount = new AtomicInteger(0);
    private volatile WorkInstanceSocketPool pool;

    public EndPoint(String ip, int port, int weight, boolean backup, int connectTimeout) {
        this.ip = ip;
        this.port = port;
        this.weight = weight;
        this.backup = backup;
        this.connectTimeout = connectTimeout;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isBackup() {
        return backup;
    }

    public void active() {
        setRunning();
    }

    public void setRunning() {
        this.running = true;
    }

    public void markStop() {
        this.running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    public void setErrorCount(int errorCount) {
        this.errorCount.set(errorCount);
    }

    public int incAndGetErrorCount() {
        return errorCount.incrementAndGet();
    }

    public WorkInstanceSocketPool getPool() {
        return pool;
    }

    public void setPool(WorkInstanceSocketPool pool) {
        this.pool = pool;
    }

    /**
     * 在 connectTimeout 内能否建立 TCP 连接
     */
    public boolean checkStatus() {
        // Created before the try so the finally block can close it whether connect succeeded,
        // failed or timed out; an exception from close is ignored.
        Socket socket = new Socket();
        try {
            // A connectTimeout of 0 waits without limit, as Socket.connect treats zero.
            socket.connect(new InetSocketAddress(ip, port), connectTimeout);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof EndPoint)) {
            return false;
        }
        EndPoint other = (EndPoint) obj;
        // Weight, backup flag and state are ignored, so two entries with the same ip and port are
        // equal and collapse in a set.
        return ip.equals(other.ip) && port == other.port;
    }

    public int hashCode() {
        // Kept consistent with equals: for port 8080 the result is ip.hashCode() * 31 + 8080.
        return ip.hashCode() * 31 + port;
    }
}
