/*
 * Unchecked error for a client group with no usable endpoint; getMessage reads the held client's
 * group name when called.
 */
package cn.org.bjca.framework.socket.client.exception;

import cn.org.bjca.framework.socket.client.impl.NioClientImpl;

public class NoValidInstanceException  extends RuntimeException {

    private NioClientImpl workGroup;

    public NoValidInstanceException(NioClientImpl workGroup){
        this.workGroup = workGroup;
    }

    @Override
    public String getMessage() {
        return "工作组："+ this.workGroup.getGroupName() +"没有有效实例";
    }
}
