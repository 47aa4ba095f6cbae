/*
 * Thin adapter that maps the framework's debug, warn and error calls onto java.util.logging levels
 * FINE, WARNING and SEVERE, with overloads that attach a throwable; its constructor is
 * package-private, so LogUtils hands out the instances.
 */
package cn.org.bjca.framework.log;

import java.util.logging.Level;

/**
 * 框架日志，基于 java.util.logging
 */
public class Logger {
    private java.util.logging.Logger logger;

    Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public void debug(String msg) {
        logger.fine(msg);
    }

    public void warn(String msg) {
        logger.warning(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.log(Level.WARNING, msg, t);
    }

    public void error(String msg) {
        logger.severe(msg);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }
}
