/*
 * Adapts SVS messages to the Serializer contract: requests are cast to SVSClientSendMessage and
 * encoded by it, and replies are read as one length-prefixed frame.
 */
package cn.org.bjca.protocol;

import cn.org.bjca.framework.socket.client.template.Serializer;
import cn.org.bjca.utils.ArrayByteUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 写出 SVSClientSendMessage，读取一帧 SVSClientRecevieMessage
 */
public class SVSSerializer implements Serializer {

    public byte[] toBytes(Object message) {
        return ((SVSClientSendMessage) message).toBytes();
    }

    /**
     * @return 对端未发送任何字节即关闭时返回 null
     */
    public Object fromInputStream(InputStream inputStream) throws IOException {
        // Reading one byte alone lets a peer that closes before sending anything yield null
        // instead of EOFException; once a frame has started, a short stream throws EOFException
        // from readFully.
        int first = inputStream.read();
        if (first == -1) {
            return null;
        }
        DataInputStream in = new DataInputStream(inputStream);
        byte[] lengthBytes = new byte[4];
        lengthBytes[0] = (byte) first;
        in.readFully(lengthBytes, 1, 3);
        // The prefix counts the bytes after itself; stateId sits at frame offset 8 and the body
        // starts at 16, so a 20-byte frame gives a 4-byte body.
        byte[] frame = new byte[ArrayByteUtil.byteToInt(lengthBytes, 0)];
        in.readFully(frame);
        // frame: version, businessId, stateId, paramNum, paramBody
        return new SVSClientRecevieMessage(ArrayByteUtil.byteToInt(frame, 8), Arrays.copyOfRange(frame, 16, frame.length));
    }
}
