package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Plugin entry point. Once com.android.application is applied, it hands every application
 * variant to a TaskRegistrationAction that shares one Context for the project.
 */
public class SwazzlerPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        project.getPluginManager().withPlugin("com.android.application", plugin -> {
            AppExtension android = project.getExtensions().getByType(AppExtension.class);
            android.getApplicationVariants().all(new TaskRegistrationAction<>(new Context(project), android));
        });
    }
}
