/*
 * Checked exception that carries only a message, with no cause and no error code.
 */
package cn.org.bjca.exceptions;

public class CommonClientException extends Exception {
    public CommonClientException(String message) {
        super(message);
    }
}
