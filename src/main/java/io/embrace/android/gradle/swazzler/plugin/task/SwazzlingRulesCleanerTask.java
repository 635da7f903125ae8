/*
 * Task whose action deletes the swazzling rules file through the context's smart swazzling rules
 * builder. It is registered once under a fixed name and runs as a finalizer of the project clean
 * task.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

public class SwazzlingRulesCleanerTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    public static final String NAME = "cleanEmbraceSwazzlingRules";
    private static final Logger logger = Logger.newLogger(SwazzlingRulesCleanerTask.class);

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        // Do nothing
    }

    @Override
    public void onRun() {
        logger.info("Deleting existing swazzling rules.");
        context.getSmartSwazzlingRulesBuilder().deleteSwazzlingRulesFile();
    }
}
