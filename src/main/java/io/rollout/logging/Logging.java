/*
 * One shared SDK logger, named io.rollout, created when the class loads.
 */
package io.rollout.logging;

public class Logging {
    private static final Logger logger = new Logger(java.util.logging.Logger.getLogger("io.rollout"));

    public static Logger getLogger() {
        return logger;
    }
}
