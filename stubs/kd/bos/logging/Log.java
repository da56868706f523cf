package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 平台替身：日志，写到 java.util.logging。 */
public class Log {

    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Throwable throwable) {
        logger.log(Level.SEVERE, throwable.getMessage(), throwable);
    }
}
