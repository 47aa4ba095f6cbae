/*
 * Encodes a framework request into one byte array and decodes one framework response straight off
 * a blocking stream. Writing builds the whole frame in memory before returning; reading consumes
 * exactly one response and leaves any later bytes on the stream for the next call.
 */
package cn.org.bjca.framework.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 框架消息的编解码，整数均为 4 字节大端，文本为 UTF-8：
 * 请求：code, data 长度, data
 * 响应：code, message 长度, message, data 长度, data
 */
public class FrameworkMsgTransformer {

    /**
     * The length comes from the data array itself, so 10 data bytes give 4 + 4 + 10 = 18 bytes;
     * null data fails with NullPointerException.
     */
    public byte[] transRequestMsg2Bytes(FrameworkRequestMsg requestMsg) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(requestMsg.getCode());
        out.writeInt(requestMsg.getData().length);
        out.write(requestMsg.getData());
        return bytes.toByteArray();
    }

    /**
     * 从输入流中读取一个完整的响应
     */
    public FrameworkResponseMsg transResponseBytes2Msg(InputStream inputStream) throws IOException {
        // readInt and readFully block until enough bytes arrive and throw EOFException if the
        // stream ends mid-response; a negative length prefix makes the array allocation throw.
        DataInputStream in = new DataInputStream(inputStream);
        int code = in.readInt();
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new FrameworkResponseMsg(code, new String(message, "UTF-8"), data);
    }
}
