/*
 * Request holder of a code and a data array; the array is stored and returned as the same
 * reference.
 */
package cn.org.bjca.framework.protocol;

public class FrameworkRequestMsg {
    private int code;
    private byte[] data;

    public FrameworkRequestMsg(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}
