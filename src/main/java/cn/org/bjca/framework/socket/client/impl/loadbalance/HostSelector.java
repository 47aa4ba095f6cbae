/*
 * Chooses one EndPoint on each call to select().
 */
package cn.org.bjca.framework.socket.client.impl.loadbalance;

import cn.org.bjca.framework.socket.client.EndPoint;

public interface HostSelector {
    public EndPoint select();
}
