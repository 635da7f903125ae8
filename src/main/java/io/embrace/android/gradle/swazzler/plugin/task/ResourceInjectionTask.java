/*
 * Writes embrace.properties for each variant into build/generated/embrace/<variant>. At init, that
 * folder is added as an extra source of the variant's Java resources task, so the file ends up in
 * the APK. At run, it reads the variant's BuildInfo from the shared context, and the buildId
 * written is the same one the upload task sends with the mapping.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.gradle.api.tasks.AbstractCopyTask;

/**
 * Writes the variant's build info as the Java resource embrace.properties into a folder of its own,
 * which the variant's Java resources task copies into the APK.
 */
public class ResourceInjectionTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);
    /**
     * Set in onInit and read by setUnitTestRun and onRun, so both depend on onInit having run
     * first.
     */
    private File outputDir;

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        // For variant release this is <buildDir>/generated/embrace/release.
        outputDir = new File(getProject().getBuildDir(), "generated/embrace/" + variant.getName());
        // Adds the folder as one more source of the resources task.
        variant.getProcessJavaResources().from(outputDir);
    }

    /**
     * Where the variant has unit tests, the same folder also feeds their Java resources.
     */
    public void setUnitTestRun(boolean unitTestRun) {
        if (unitTestRun) {
            AbstractCopyTask processUnitTestJavaResources = variant.getUnitTestVariant().getProcessJavaResources();
            processUnitTestJavaResources.from(outputDir);
            // The unit-test resources task waits for this task, so the file exists before it is
            // copied.
            processUnitTestJavaResources.dependsOn(this);
        }
    }

    @Override
    public void onRun() {
        // Throws if no BuildInfo is registered under this variant name.
        BuildInfo buildInfo = context.getBuildInfo(variant.getName());
        Properties properties = new Properties();
        properties.setProperty("buildId", buildInfo.getBuildId());
        properties.setProperty("applicationId", buildInfo.getApplicationId());
        properties.setProperty("variant", buildInfo.getName());
        properties.setProperty("versionName", buildInfo.getVersionName());
        // Properties holds only strings, so the int version code is stored as its decimal text.
        properties.setProperty("versionCode", String.valueOf(buildInfo.getVersionCode()));
        // Creates the folder on the first run; if it is still missing, the FileOutputStream below
        // throws.
        outputDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(outputDir, "embrace.properties"))) {
            // A null comment means only the timestamp line that Properties writes comes before the
            // entries.
            properties.store(out, null);
        } catch (IOException ex) {
            // Write failures fail the task unchecked.
            throw new UncheckedIOException(ex);
        }
        logger.info(String.format("Injected build info: {variant=%s, buildId=%s}.", buildInfo.getName(), buildInfo.getBuildId()));
    }
}
