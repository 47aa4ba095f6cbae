/*
 * Lifecycle contract of init, start and stop; GroupBuilder calls init before start.
 */
package cn.org.bjca.framework.socket.client;

public interface LifeCycle {
    public void init();
    public void start();
    public void stop();
}
