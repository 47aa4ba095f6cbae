/*
 * Runs periodic tasks on one java.util.Timer thread, keeping each Runnable's TimerTask in a map so
 * cancel can stop that task and stop can end the whole timer.
 */
package cn.org.bjca.framework.socket.client.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TimerSchedulerWorker implements SchedulerWorker {
    private Timer timer ;
    private Map timerTaskMap = new HashMap();
    public TimerSchedulerWorker() {
        this.timer = new Timer();
    }

    @Override
    public void execute(final Runnable task, long delay, long period) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };
        timerTaskMap.put(task,timerTask);

        // Fixed-rate scheduling runs late executions in quick succession to keep the average rate;
        // an exception escaping task.run ends the Timer thread and every task on it.
        timer.scheduleAtFixedRate(timerTask,delay,period);

        // Every call adds another shutdown hook that cancels the timer.
        Runtime.getRuntime().addShutdownHook(new Thread(){
            public void run() {
                timer.cancel();
            }
        });
    }

    @Override
    public void cancel(Runnable task) {
        TimerTask timerTask = (TimerTask)timerTaskMap.get(task);
        if (timerTask!=null){
            timerTask.cancel();
            timerTaskMap.remove(task);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void init() {
    }

    @Override
    public void stop() {
        timer.cancel();
    }
}
