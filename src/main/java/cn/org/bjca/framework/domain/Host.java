/*
 * Mutable pair of host name or address and port; BSocket keeps one to record where it connects.
 */
package cn.org.bjca.framework.domain;

public class Host {
    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
