/*
 * Maps debug to FINE, warn to WARNING and error to SEVERE. Which messages appear depends on the
 * java.util.logging level set for the wrapped logger.
 */
package io.rollout.logging;

import java.util.logging.Level;

/**
 * The SDK's logger, over java.util.logging.
 */
public class Logger {
    private final java.util.logging.Logger logger;

    public Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public void debug(String message) {
        logger.log(Level.FINE, message);
    }

    public void warn(String message) {
        logger.log(Level.WARNING, message);
    }

    public void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
