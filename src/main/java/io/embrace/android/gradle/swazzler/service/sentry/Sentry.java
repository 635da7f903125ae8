package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

import org.apache.commons.lang3.Validate;

/**
 * Reports this plugin's failures to Sentry through its Java client. The DSN comes from the project
 * property embrace.sentryDsn; without it, nothing is sent.
 */
public final class Sentry {
    private static final Logger logger = Logger.newLogger(Sentry.class);
    private static final long FLUSH_TIMEOUT_MILLIS = 10000;
    private final String projectName;
    private final Object dsn;

    private Sentry(String projectName, Object dsn) {
        this.projectName = projectName;
        this.dsn = dsn;
    }

    public static Sentry newInstance(Context context) {
        Validate.notNull(context, "Context is null.");
        return new Sentry(context.getProject().getName(), context.getProject().findProperty("embrace.sentryDsn"));
    }

    /**
     * Sends the exception as one event, tagged with the project's name, and flushes before it returns.
     */
    public void sendException(Exception exception) {
        if (dsn == null) {
            logger.info("No Sentry DSN is set (embrace.sentryDsn). The exception report is not sent.");
            return;
        }
        io.sentry.Sentry.init(options -> options.setDsn(dsn.toString()));
        io.sentry.Sentry.captureException(exception, scope -> scope.setTag("project", projectName));
        io.sentry.Sentry.flush(FLUSH_TIMEOUT_MILLIS);
        logger.info(String.format("Sent exception report to Sentry: {exception=%s}.", exception));
    }
}
