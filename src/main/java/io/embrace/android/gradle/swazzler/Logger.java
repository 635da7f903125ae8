/*
 * Wraps the Gradle logger of one class and exposes only debug and info; instances come from
 * newLogger, which rejects a null class before the private constructor runs.
 */
package io.embrace.android.gradle.swazzler;

import org.apache.commons.lang3.Validate;
import org.gradle.api.logging.Logging;

/**
 * Thin wrapper over Gradle's logging, one per class.
 */
public final class Logger {
    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<?> clazz) {
        this.logger = Logging.getLogger(clazz);
    }

    public static Logger newLogger(Class<?> clazz) {
        Validate.notNull(clazz, "Class is null.");
        return new Logger(clazz);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }
}
