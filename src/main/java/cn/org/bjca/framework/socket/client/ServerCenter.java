/*
 * Lifecycle component that tracks primary and backup instances, reports the active ones and
 * notifies observers of changes.
 */
package cn.org.bjca.framework.socket.client;

import java.util.List;
import java.util.Observer;

/**
 * 服务实例中心：检查实例状态，维护可用实例列表
 */
public interface ServerCenter extends LifeCycle {
    public List getActiveHostInfos();
    public List getWorkerInstances();
    public List getBackupInstances();
    public void addObserver(Observer observer);
}
