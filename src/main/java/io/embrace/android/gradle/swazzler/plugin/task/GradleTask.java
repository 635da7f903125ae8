/*
 * Base class for the plugin's tasks. The static factories either create a task in the project's
 * container or return an existing one with the same name. A newly created task gets its context,
 * extension and variant through init, which then calls the subclass hook onInit and wraps any
 * failure in TaskException. When Gradle executes the task, run delegates to onRun and sends any
 * exception to Sentry before rethrowing it.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskContainer;

public abstract class GradleTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends DefaultTask {
    /**
     * These three fields are set only by init, which createTask calls right after creating the
     * task. onRun implementations read them from here.
     */
    protected Context context;
    protected AndroidExtension androidExtension;
    protected Variant variant;

    void init(Context context, AndroidExtension androidExtension, Variant variant) throws TaskException {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(context, "Android extension is null.");
        Validate.notNull(variant, "Variant is null.");

        this.context = context;
        this.androidExtension = androidExtension;
        this.variant = variant;

        try {
            onInit(context, androidExtension, variant);
        } catch (Exception ex) {
            throw new TaskException("An exception was thrown while initializing task: " + this.getName(), ex);
        }
    }

    /**
     * Marked final so that every subclass's work passes through the Sentry report before the
     * failure reaches Gradle.
     */
    @TaskAction
    public final void run() {
        try {
            onRun();
        } catch (Exception ex) {
            Sentry.newInstance(context).sendException(ex);
            throw ex;
        }
    }

    /**
     * Post-initialization hook point for subclasses to perform setup for their respective task execution.
     */
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws Exception {}

    /**
     * Main body hook point for subclasses to perform the actual execution of the thing
     */
    public abstract void onRun();

    /**
     * Appends the capitalized variant name, so "uploadEmbraceProguardArtifact" with variant
     * "release" becomes uploadEmbraceProguardArtifactRelease, giving one instance per variant.
     */
    public static <T extends GradleTask, Variant extends ApplicationVariant, AndroidExtension extends AppExtension> T createTaskForVariant(
            Context context, String baseName, Class<T> taskClass, AndroidExtension androidExtension, Variant variant) {
        return createTask(context, baseName + StringUtils.capitalize(variant.getName()), taskClass, androidExtension, variant);
    }

    /**
     * Uses the name unchanged, so all variants share one task. That task keeps the variant passed
     * by whichever call created it first.
     */
    public static <T extends GradleTask, Variant extends ApplicationVariant, AndroidExtension extends AppExtension> T createUniqueTask(
            Context context, String taskName, Class<T> taskClass, AndroidExtension androidExtension, Variant variant) {
        return createTask(context, taskName, taskClass, androidExtension, variant);
    }

    private static <T extends GradleTask, Variant extends ApplicationVariant, AndroidExtension extends AppExtension> T createTask(
            Context context, String name, Class<T> taskClass, AndroidExtension androidExtension, Variant variant) {
        Validate.notNull(context, "Context is null.");
        Validate.notBlank(name, "Task name is null or blank.");
        Validate.notNull(taskClass, "Task class reference is null.");
        Validate.notNull(variant, "Android extension is null.");
        Validate.notNull(variant, "Variant is null.");

        TaskContainer projectTasks = context.getProject().getTasks();
        // Only a new task is initialized. An existing one is returned without calling init again,
        // and the unchecked cast fails at the caller if that name belongs to a task of another
        // class.
        if (projectTasks.findByName(name) == null) {
            T task = projectTasks.create(name, taskClass);
            task.init(context, androidExtension, variant);
            return task;
        } else {
            return (T) projectTasks.getByName(name);
        }
    }
}
