/*
 * Checks a connection by reading one framework response from its input stream and throwing
 * ConstraintViolationException, with the response's message and code, when that response is not a
 * success.
 */
package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.exception.ConstraintViolationException;
import cn.org.bjca.framework.protocol.FrameworkMsgTransformer;
import cn.org.bjca.framework.protocol.FrameworkResponseMsg;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * 长连接校验
 */
public class SocketConstraintValidator {
    private FrameworkMsgTransformer transformer = new FrameworkMsgTransformer();
    /**
     * The read waits until the transformer has a full response; stream errors propagate as
     * IOException.
     */
    public void examine(Socket socket) throws IOException ,ConstraintViolationException {
        InputStream inputStream = socket.getInputStream();
        FrameworkResponseMsg responseMsg = transformer.transResponseBytes2Msg(inputStream);
        if (!responseMsg.isSuccess()) {
            throw new ConstraintViolationException(responseMsg.getMessage(), responseMsg.getCode());
        }
    }
}
