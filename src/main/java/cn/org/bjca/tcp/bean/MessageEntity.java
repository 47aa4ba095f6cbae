/*
 * Carries a reply's state id and its raw parameter bytes, both fixed at construction and read back
 * through getters.
 */
package cn.org.bjca.tcp.bean;

public class MessageEntity {
    private int stateId;
    private byte[] paramBody;


    public MessageEntity(int stateId, byte[] paramBody) {
        this.stateId = stateId;
        this.paramBody = paramBody;
    }

    public int getStateId() {
        return stateId;
    }

    public byte[] getParamBody() {
        return paramBody;
    }
}
