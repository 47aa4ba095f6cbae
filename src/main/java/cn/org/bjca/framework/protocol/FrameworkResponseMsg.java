/*
 * Decoded framework response holding the code, the UTF-8 message and the raw data bytes.
 */
package cn.org.bjca.framework.protocol;

public class FrameworkResponseMsg {
    private int code;
    private String message;
    private byte[] data;

    public FrameworkResponseMsg(int code, String message, byte[] data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Any code other than 0 counts as failure, including NEXT_ASK (1).
     */
    public boolean isSuccess() {
        return code == FrameworkResponseCode.SUCCESS.getCode();
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getData() {
        return data;
    }
}
