/*
 * Static shortcut that writes error-level messages through one shared framework logger created for
 * this class.
 */
package bjca.org.util;

import cn.org.bjca.framework.log.LogUtils;
import cn.org.bjca.framework.log.Logger;

public class LoggerUtil {
    private static final Logger logger = LogUtils.getLogger(LoggerUtil.class);

    public static void errorlog(String msg) {
        logger.error(msg);
    }
}
