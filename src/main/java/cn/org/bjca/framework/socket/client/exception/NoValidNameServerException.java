/*
 * Checked exception that carries only a message about name servers.
 */
package cn.org.bjca.framework.socket.client.exception;

public class NoValidNameServerException extends Exception {
    public NoValidNameServerException(String msg){
        super(msg);
    }
}
