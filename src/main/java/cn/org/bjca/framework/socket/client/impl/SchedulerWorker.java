/*
 * Lifecycle-bound scheduler that runs a job repeatedly after an initial delay and can cancel it.
 */
package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.socket.client.LifeCycle;

public interface SchedulerWorker  extends LifeCycle {
    public void execute(Runnable job,long initDelayTime,long period);
    public void cancel(Runnable job);

}
