/*
 * Response codes with their wire values; FrameworkResponseMsg.isSuccess compares received codes
 * against SUCCESS's value 0.
 */
package cn.org.bjca.framework.protocol;

public enum FrameworkResponseCode {
    SUCCESS(0),
    /**
     * 客户端的版本已是最新，下次再询问
     */
    NEXT_ASK(1);

    private int code;

    FrameworkResponseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
