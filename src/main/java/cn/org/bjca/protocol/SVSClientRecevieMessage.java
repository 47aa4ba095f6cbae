package cn.org.bjca.protocol;

/**
 * SVS 应答：与请求同样的帧，paramBody 为 paramNum 之后的全部字节
 */
public class SVSClientRecevieMessage {
    private int stateId;
    private byte[] paramBody;

    public SVSClientRecevieMessage(int stateId, byte[] paramBody) {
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
