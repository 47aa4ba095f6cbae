/*
 * Encodes one SVS request into a byte array. The header fields are written exactly as passed, and
 * totalLength and paramNum are not recomputed from paramList.
 */
package cn.org.bjca.protocol;

import cn.org.bjca.utils.ArrayByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * SVS 请求：totalLength、version、businessId、stateId、paramNum 各为 4 字节大端整数，
 * 其后依次为 paramList 中的字节数组。totalLength 为其后所有字节数。
 */
public class SVSClientSendMessage {
    private int totalLength;
    private int version;
    private int businessId;
    private int stateId;
    private int paramNum;
    private List paramList;

    public SVSClientSendMessage(int totalLength, int version, int businessId, int stateId, int paramNum, List paramList) {
        this.totalLength = totalLength;
        this.version = version;
        this.businessId = businessId;
        this.stateId = stateId;
        this.paramNum = paramNum;
        this.paramList = paramList;
    }

    public byte[] toBytes() {
        // Capacity covers the length prefix plus totalLength; params of 3 and 5 bytes need
        // totalLength 16 + 8 = 24, giving 28 bytes in all.
        ByteArrayOutputStream out = new ByteArrayOutputStream(4 + totalLength);
        int[] head = {totalLength, version, businessId, stateId, paramNum};
        for (int i = 0; i < head.length; i++) {
            out.write(ArrayByteUtil.intToByte(head[i]), 0, 4);
        }
        for (int i = 0; i < paramList.size(); i++) {
            byte[] param = (byte[]) paramList.get(i);
            out.write(param, 0, param.length);
        }
        return out.toByteArray();
    }
}
