/*
 * Holds the per-instance pool and socket settings for a connection group, each with a default that
 * the no-argument constructor keeps and that the setters or the full constructor replace. The
 * fields are plain mutable values with no checks between them. A caller that sets maxIdle below
 * minIdle, or passes a negative timeout, gets exactly that value back from the getters.
 */
package cn.org.bjca.tcp.bean;

public class ConfigBean {
    private int maxActivePerInstance = 30;
    private int minIdlePerInstance = 10;
    private int maxIdlePerInstance = 20;
    /**
     * Five minutes: 1000 * 60 * 5 = 300000 milliseconds.
     */
    private int keepAliveMaxTimeInMillis = 1000*60*5;//连接闲置最长时间
    private boolean isShortConnection = true; // 是否是短连接
    private int timeout = 5000; //读取socket超时
    private int connectTimeout = 2000; //连接超时
    private int retryCount = 3; //异常重试次数；

    public ConfigBean() {

    }

    /**
     * Arguments are taken in field declaration order and none is validated, so swapping two of the
     * int arguments still compiles and quietly produces a different pool.
     */
    public ConfigBean(int maxActivePerInstance, int minIdlePerInstance, int maxIdlePerInstance,
                      int keepAliveMaxTimeInMillis, boolean isShortConnection, int timeout, int connectTimeout,
                      int retryCount) {
        this.maxActivePerInstance = maxActivePerInstance;
        this.minIdlePerInstance = minIdlePerInstance;
        this.maxIdlePerInstance = maxIdlePerInstance;
        this.keepAliveMaxTimeInMillis = keepAliveMaxTimeInMillis;
        this.isShortConnection = isShortConnection;
        this.timeout = timeout;
        this.connectTimeout = connectTimeout;
        this.retryCount = retryCount;
    }

    public int getMaxActivePerInstance() {
        return maxActivePerInstance;
    }

    public void setMaxActivePerInstance(int maxActivePerInstance) {
        this.maxActivePerInstance = maxActivePerInstance;
    }

    public int getMinIdlePerInstance() {
        return minIdlePerInstance;
    }

    public void setMinIdlePerInstance(int minIdlePerInstance) {
        this.minIdlePerInstance = minIdlePerInstance;
    }

    public int getMaxIdlePerInstance() {
        return maxIdlePerInstance;
    }

    public void setMaxIdlePerInstance(int maxIdlePerInstance) {
        this.maxIdlePerInstance = maxIdlePerInstance;
    }

    public int getKeepAliveMaxTimeInMillis() {
        return keepAliveMaxTimeInMillis;
    }

    public void setKeepAliveMaxTimeInMillis(int keepAliveMaxTimeInMillis) {
        this.keepAliveMaxTimeInMillis = keepAliveMaxTimeInMillis;
    }

    public boolean isShortConnection() {
        return isShortConnection;
    }

    /**
     * The boolean property uses the bean style of isShortConnection for reading and
     * setShortConnection for writing, which is why the parameter name drops the "is".
     */
    public void setShortConnection(boolean shortConnection) {
        isShortConnection = shortConnection;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }


    /**
     * Prints the default maxActivePerInstance, 30, from a freshly built instance without touching
     * any connection.
     */
    public static void main(String[] args) {
        ConfigBean configBean = new ConfigBean();
        System.out.println(configBean.getMaxActivePerInstance());
    }
}
