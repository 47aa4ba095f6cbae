/*
 * Creates framework loggers, each wrapping the java.util.logging logger named after the given
 * class's full name.
 */
package cn.org.bjca.framework.log;

public class LogUtils {

    public static Logger getLogger(Class clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
