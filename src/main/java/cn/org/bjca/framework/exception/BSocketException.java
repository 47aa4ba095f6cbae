package cn.org.bjca.framework.exception;

/**
 * BSocket 的 I/O 异常，cause 为原始异常
 */
public class BSocketException extends RuntimeException {
    public BSocketException(Throwable cause) {
        super(cause);
    }
}
