/*
 * Stand-in for the logging helper of the seamless library that the app's build carried (jUPnP has
 * none): puts the given handlers in place of the root logger's handlers.
 */
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    public static void resetRootHandler(Handler... handlers) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        for (Handler handler : handlers) {
            if (handler != null) {
                rootLogger.addHandler(handler);
            }
        }
    }
}
