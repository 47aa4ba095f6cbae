/*
 * Takes a new host list to replace the one in use.
 */
package cn.org.bjca.framework.socket.client.impl.loadbalance;

import java.util.List;

public interface HostListUpdator {
    public void update(List hostList);
}
