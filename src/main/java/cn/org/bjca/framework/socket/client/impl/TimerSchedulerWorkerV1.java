/*
 * Implements SchedulerWorker with empty methods, so tasks given to execute never run and the other
 * calls do nothing.
 */
package cn.org.bjca.framework.socket.client.impl;

public class TimerSchedulerWorkerV1 implements SchedulerWorker {
    @Override
    public void execute(Runnable task, long delay, long period) {

    }

    @Override
    public void cancel(Runnable task) {
    }

    @Override
    public void start() {
    }

    @Override
    public void init() {
    }

    @Override
    public void stop() {
    }
}
