/*
 * Creates a connected BSocket for an address and port.
 */
package cn.org.bjca.framework.socket.client.impl.socket;

public interface BSocketFactory {
    public BSocket makeBSocket(String ip, int port);
}
