/*
 * Immutable device address of IP and port; GroupBuilder uses it to form a group's single endpoint.
 */
package cn.org.bjca.tcp.bean;

/**
 * 设备地址
 */
public class DeviceBean {
    private String ip;
    private int port;

    public DeviceBean(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
