/*
 * Checked exception that pairs its message with an integer code, set once in the constructor and
 * read through getCode.
 */
package cn.org.bjca.framework.exception;

public class ConstraintViolationException extends Exception {
    private int code;

    public ConstraintViolationException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
