/*
 * Task registered once per project under a fixed name, whose own action only logs a message. Its
 * effect comes from the dependencies attached in TaskRegistrationAction: clean before it, and
 * preBuild plus the rules cleaner after it.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

public class EmbraceProjectCleanTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    private static final Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);
    /**
     * A fixed name with no variant suffix, so createUniqueTask returns one shared instance for all
     * variants.
     */
    public static final String NAME = "cleanEmbraceProject";

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        // TODO: do something to ensure that the other tasks aren't running while this one does
    }

    @Override
    public void onRun() {
        logger.info("Enforcing project clean");
    }
}
