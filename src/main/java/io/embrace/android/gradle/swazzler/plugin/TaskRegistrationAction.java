/*
 * For each Android application variant, records build info on the shared context and then wires
 * three sets of plugin tasks into that variant's task graph. A resource injection task goes
 * between javac compilation and Java resource processing. A proguard artifact upload task runs
 * after the proguard transform. A clean, rules-cleaner and rules-generator chain hangs off clean,
 * preBuild, the swazzle transform and assemble. Each registration finds the Android tasks it hooks
 * onto by names built from the capitalized variant name, and catches its own UnknownTaskException,
 * so a missing task stops only that registration's wiring.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ProguardArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;

final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> implements Action<Variant> {
    private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);
    private final Context context;
    private final AndroidExtension androidExtension;
    /**
     * Taken from the project once in the constructor; every task lookup in this class goes through
     * this container.
     */
    private final TaskContainer projectTasks;

    TaskRegistrationAction(Context context, AndroidExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android Extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
        this.projectTasks = context.getProject().getTasks();
    }

    /**
     * Build info is registered before any task is created. The three registrations then run in a
     * fixed order. An exception other than UnknownTaskException is sent to Sentry and rethrown,
     * which fails configuration for this variant.
     */
    @Override
    public void execute(Variant variant) {
        try {
            Validate.notNull(variant, "Variant is null.");
            context.registerBuildInfo(new BuildInfo(variant));
            registerResourceInjectionTask(variant);
            registerProguardArtifactUploadTask(variant);
            registerSwazzlingRulesTask(variant);
        } catch (Exception ex) {
            Sentry.newInstance(context).sendException(ex);
            throw ex;
        }
    }

    /**
     * The three tasks use fixed names through createUniqueTask, so the first variant creates them
     * and later variants reuse the same instances and add dependencies. For variants debug and
     * release, the rules cleaner ends up finalized by both transformClassesWithSwazzleForDebug and
     * transformClassesWithSwazzleForRelease.
     */
    private void registerSwazzlingRulesTask(Variant variant) {
        try {
            // Create tasks
            EmbraceProjectCleanTask embraceProjectCleanTask = GradleTask.createUniqueTask(context, EmbraceProjectCleanTask.NAME
                    , EmbraceProjectCleanTask.class, androidExtension, variant);
            SwazzlingRulesCleanerTask rulesCleanerTask = GradleTask.createUniqueTask(context, SwazzlingRulesCleanerTask.NAME
                    , SwazzlingRulesCleanerTask.class, androidExtension, variant);
            SwazzlingRulesGeneratorTask rulesGenerator = GradleTask.createUniqueTask(context, SwazzlingRulesGeneratorTask.NAME
                    , SwazzlingRulesGeneratorTask.class, androidExtension, variant);

            // Depending on clean and being finalized by preBuild means that running the project
            // clean task forces a full clean first and schedules preBuild afterwards.
            embraceProjectCleanTask.finalizedBy(projectTasks.getByName("preBuild"));
            embraceProjectCleanTask.dependsOn(projectTasks.getByName("clean"));

            embraceProjectCleanTask.finalizedBy(rulesCleanerTask);
            logger.debug("Successfully registered Gradle task: " + embraceProjectCleanTask.getName());
            // Define task flow / flow control
            String swazzleTaskName = String.format("transformClassesWithSwazzleFor%s", StringUtils.capitalize(variant.getName()));
            rulesCleanerTask.finalizedBy(projectTasks.getByName(swazzleTaskName));
            logger.debug("Successfully registered Gradle task: " + rulesCleanerTask.getName());
            // The generator runs only after the project clean, the rules cleaner and this
            // variant's assemble task, for example assembleDebug.
            rulesGenerator.dependsOn(embraceProjectCleanTask);
            rulesGenerator.dependsOn(rulesCleanerTask);
            String assembleTaskName = String.format("assemble%s", StringUtils.capitalize(variant.getName()));
            rulesGenerator.dependsOn(projectTasks.getByName(assembleTaskName));
            logger.debug("Successfully registered Gradle task: " + rulesGenerator.getName());
        } catch (UnknownTaskException e) {
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
                    "{name=%s, variant=%s}.", SwazzlingRulesGeneratorTask.NAME, variant.getName()));
        }
    }

    /**
     * The task name is the base name plus the capitalized variant, for example
     * injectEmbraceResourcesRelease. The task is created before the lookups, so if a lookup fails
     * the task stays in the container without these dependencies.
     */
    private void registerResourceInjectionTask(Variant variant) {
        try {
            ResourceInjectionTask resourceInjectionTask = GradleTask.createTaskForVariant(context, "injectEmbraceResources"
                    , ResourceInjectionTask.class, androidExtension, variant);
            // Configure the tasks
             if (projectTasks.findByName(String.format("generate%sUnitTestSources", StringUtils.capitalize(variant.getName()))) != null) {
                 resourceInjectionTask.setUnitTestRun(true);
            }

            // Define task flow / flow control
            String processJavaResTaskName = String.format("process%sJavaRes", StringUtils.capitalize(variant.getName()));
            final Task processJavaResTask = projectTasks.getByName(processJavaResTaskName);
            String compileJavaWithJavacTaskName = String.format("compile%sJavaWithJavac", StringUtils.capitalize(variant.getName()));
            Task compileJavaWithJavacTask = projectTasks.getByName(compileJavaWithJavacTaskName);
            // This resolves to compile<Variant>JavaWithJavac, then the injection task, then
            // process<Variant>JavaRes. For release that means compileReleaseJavaWithJavac, then
            // injection, then processReleaseJavaRes.
            resourceInjectionTask.dependsOn(compileJavaWithJavacTask);
            processJavaResTask.dependsOn(resourceInjectionTask);
            logger.debug("Successfully registered Gradle task: " + resourceInjectionTask.getName());

        } catch (UnknownTaskException e) {
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
                    "{name=%s, variant=%s}.", "injectEmbraceResources", variant.getName()));
        }
    }

    /**
     * The upload task both depends on and finalizes the proguard transform, for example
     * transformClassesAndResourcesWithProguardForRelease. So whenever that transform runs, the
     * upload follows it and never precedes it.
     */
    private void registerProguardArtifactUploadTask(Variant variant) {
        try {
            ProguardArtifactUploadTask task = GradleTask.createTaskForVariant(context, "uploadEmbraceProguardArtifact"
                    , ProguardArtifactUploadTask.class, androidExtension, variant);
            String proguardTaskName = String.format("transformClassesAndResourcesWithProguardFor%s", StringUtils.capitalize(variant.getName()));
            final Task proguardTask = projectTasks.getByName(proguardTaskName);
            task.dependsOn(proguardTask);
            proguardTask.finalizedBy(task);

            logger.debug("Successfully registered Gradle task: " + task.getName());
        } catch (UnknownTaskException e) {
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
                    "{name=%s, variant=%s}.", "uploadEmbraceProguardArtifact", variant.getName()));
        }
    }
}
