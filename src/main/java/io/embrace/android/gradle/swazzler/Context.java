/*
 * Tasks register each variant's BuildInfo here and look it up later by variant name; the rules
 * builder, given this context when it is built, walks every registered one.
 */
package io.embrace.android.gradle.swazzler;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

/**
 * One per project: the build info of each variant, kept by variant name, and the rules builder.
 */
public final class Context {
    private final Project project;
    /**
     * A TreeMap makes getBuildInfos return variants in name order; registering a second BuildInfo
     * under the same name replaces the first.
     */
    private final Map<String, BuildInfo> buildInfos = new TreeMap<>();
    /**
     * Built with a context still under construction; the builder's constructor only stores the
     * reference, so that is enough.
     */
    private final SmartSwazzlingRulesBuilder smartSwazzlingRulesBuilder = new SmartSwazzlingRulesBuilder(this);

    public Context(Project project) {
        Validate.notNull(project, "Project is null.");
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public void registerBuildInfo(BuildInfo buildInfo) {
        Validate.notNull(buildInfo, "Build info is null.");
        buildInfos.put(buildInfo.getName(), buildInfo);
    }

    public BuildInfo getBuildInfo(String variantName) {
        // Throws NullPointerException naming the variant when none was registered, rather than
        // returning null.
        return Validate.notNull(buildInfos.get(variantName), "No build info for variant: %s", variantName);
    }

    public Collection<BuildInfo> getBuildInfos() {
        // A live view of the map values, so later registrations show up in it.
        return buildInfos.values();
    }

    public SmartSwazzlingRulesBuilder getSmartSwazzlingRulesBuilder() {
        return smartSwazzlingRulesBuilder;
    }
}
