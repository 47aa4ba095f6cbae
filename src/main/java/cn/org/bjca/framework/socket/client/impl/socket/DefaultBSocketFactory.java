/*
 * Holds connection settings and produces BSocket instances that read them directly, since the
 * fields are package-private and each BSocket keeps a reference to this factory. Each constructor
 * sets only part of the settings, and the rest keep the defaults declared below.
 */
package cn.org.bjca.framework.socket.client.impl.socket;

/**
 * 创建已连接的 BSocket
 */
public class DefaultBSocketFactory implements BSocketFactory {
    boolean keepAlived = false;
    int maxTimeout = 0;          // 读取超时，0 为不超时
    int connectTimeout = 0;      // 连接超时，0 为不超时
    long idleTime = 0;           // 闲置超过此时间的连接视为关闭
    boolean cancelIdleConnection = false;

    public DefaultBSocketFactory(boolean keepAlived) {
        this.keepAlived = keepAlived;
    }

    public DefaultBSocketFactory(boolean keepAlived, int maxTimeout, int connectTimeout) {
        this.keepAlived = keepAlived;
        this.maxTimeout = maxTimeout;
        this.connectTimeout = connectTimeout;
    }

    /**
     * Turns idle checking on by itself; keep-alive stays false and both timeouts stay 0.
     */
    public DefaultBSocketFactory(long idleTime) {
        this.idleTime = idleTime;
        this.cancelIdleConnection = true;
    }

    public DefaultBSocketFactory(int maxTimeout, int connectTimeout, long idleTime, boolean cancelIdleConnection) {
        this.maxTimeout = maxTimeout;
        this.connectTimeout = connectTimeout;
        this.idleTime = idleTime;
        this.cancelIdleConnection = cancelIdleConnection;
    }

    public BSocket makeBSocket(String ip, int port) {
        return new BSocket(ip, port, this);
    }
}
