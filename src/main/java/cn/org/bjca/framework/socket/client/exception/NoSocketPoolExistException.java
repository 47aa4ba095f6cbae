/*
 * Unchecked error for a pool name that has no connection pool; its message includes that name.
 */
package cn.org.bjca.framework.socket.client.exception;

public class NoSocketPoolExistException  extends RuntimeException {

    private String poolName;

    public NoSocketPoolExistException(String poolName){
        this.poolName = poolName;
    }

    @Override
    public String getMessage() {
        return "不存在:" +this.poolName + "的连接池";
    }
}
