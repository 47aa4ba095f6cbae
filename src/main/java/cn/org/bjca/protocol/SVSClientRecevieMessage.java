/*
 * Received SVS reply, passing stateId and the parameter body on to MessageEntity.
 */
package cn.org.bjca.protocol;

import cn.org.bjca.tcp.bean.MessageEntity;

/**
 * SVS 应答：与请求同样的帧，paramBody 为 paramNum 之后的全部字节
 */
public class SVSClientRecevieMessage extends MessageEntity {

    public SVSClientRecevieMessage(int stateId, byte[] paramBody) {
        super(stateId, paramBody);
    }
}
