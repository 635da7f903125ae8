package io.embrace.android.gradle.swazzler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;

/**
 * Keeps the smart swazzling rules file, swazzling-rules.txt in the project folder, outside the
 * build folder so that a clean leaves it. It lists the classes compiled for each registered
 * variant, one fully qualified name per line, sorted, each once.
 */
public final class SmartSwazzlingRulesBuilder {
    private final Context context;

    SmartSwazzlingRulesBuilder(Context context) {
        Validate.notNull(context, "Context is null.");
        this.context = context;
    }

    public void saveSwazzlingRules() {
        Set<String> classNames = new TreeSet<>();
        try {
            for (BuildInfo buildInfo : context.getBuildInfos()) {
                // A variant not yet built has no classes folder and adds none.
                Path classesDir = buildInfo.getClassesDir().toPath();
                if (Files.isDirectory(classesDir)) {
                    try (Stream<Path> files = Files.walk(classesDir)) {
                        files.map(file -> classesDir.relativize(file).toString())
                                .filter(name -> name.endsWith(".class"))
                                .forEach(name -> classNames.add(name.substring(0, name.length() - 6).replace(File.separatorChar, '.')));
                    }
                }
            }
            Files.write(getSwazzlingRulesFile().toPath(), classNames);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void deleteSwazzlingRulesFile() {
        try {
            Files.deleteIfExists(getSwazzlingRulesFile().toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private File getSwazzlingRulesFile() {
        return new File(context.getProject().getProjectDir(), "swazzling-rules.txt");
    }
}
