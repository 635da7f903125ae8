/*
 * Task whose action saves the smart swazzling rules file through the context's rules builder. It
 * is registered once under a fixed name and ordered after the rules cleaner, so the delete comes
 * before this save.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

public class SwazzlingRulesGeneratorTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    public static final String NAME = "generateEmbraceSwazzlingRules";
    private static final Logger logger = Logger.newLogger(SwazzlingRulesGeneratorTask.class);

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
     // Do nothing
    }

    @Override
    public void onRun() {
        logger.info("Generating smart swazzling rules file.");
        context.getSmartSwazzlingRulesBuilder().saveSwazzlingRules();
    }
}
