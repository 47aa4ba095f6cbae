/*
 * Picks endpoints by weighted round robin: update expands the list so each endpoint appears weight
 * times, and select walks that list from a shared cursor. Both methods are synchronized, so
 * swapping the list and resetting the cursor happen as one step with respect to select.
 */
package cn.org.bjca.framework.socket.client.impl.loadbalance;

import cn.org.bjca.framework.socket.client.EndPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 加权轮询：每个实例按权重在轮询表中出现多次，有实例运行时跳过已停服的实例
 */
public class DefaultHostSelector implements HostSelector, HostListUpdator {
    private List hosts = new ArrayList();
    private int next = 0;

    /**
     * A weight of 0 or less leaves an endpoint out; A with weight 2 and B with weight 1 give [A,
     * A, B], and the cursor returns to 0.
     */
    public synchronized void update(List hostList) {
        List weighted = new ArrayList();
        for (int i = 0; i < hostList.size(); i++) {
            EndPoint endPoint = (EndPoint) hostList.get(i);
            for (int j = 0; j < endPoint.getWeight(); j++) {
                weighted.add(endPoint);
            }
        }
        this.hosts = weighted;
        this.next = 0;
    }

    public synchronized EndPoint select() {
        if (hosts.isEmpty()) {
            return null;
        }
        int index = next;
        // Scans at most one full lap from the cursor; if no entry is running, index keeps the
        // cursor's value and that stopped endpoint is returned.
        for (int i = 0; i < hosts.size(); i++) {
            int candidate = (next + i) % hosts.size();
            if (((EndPoint) hosts.get(candidate)).isRunning()) {
                index = candidate;
                break;
            }
        }
        // With [A, A, B], cursor 1 and that second A stopped, B at index 2 is chosen and the
        // cursor wraps to 0.
        next = (index + 1) % hosts.size();
        return (EndPoint) hosts.get(index);
    }
}
