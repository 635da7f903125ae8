package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.Validate;
import org.gradle.api.tasks.compile.AbstractCompile;

/**
 * What the tasks need of one variant's build. The build id is made once here, so the resources
 * injected into the APK and the uploaded mapping name the same build.
 */
public final class BuildInfo {
    private final ApplicationVariant variant;
    private final String buildId = UUID.randomUUID().toString();

    public BuildInfo(ApplicationVariant variant) {
        Validate.notNull(variant, "Variant is null.");
        this.variant = variant;
    }

    public String getName() {
        return variant.getName();
    }

    public String getApplicationId() {
        return variant.getApplicationId();
    }

    public String getVersionName() {
        return variant.getVersionName();
    }

    public int getVersionCode() {
        return variant.getVersionCode();
    }

    public String getBuildId() {
        return buildId;
    }

    /**
     * The javac output folder of the variant.
     */
    public File getClassesDir() {
        return ((AbstractCompile) variant.getJavaCompiler()).getDestinationDir();
    }
}
