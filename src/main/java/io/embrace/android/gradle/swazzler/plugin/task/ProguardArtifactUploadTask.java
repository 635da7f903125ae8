/*
 * Per variant, reads the upload URL property, looks up the variant's BuildInfo in the shared
 * context, streams the mapping file as the POST body and turns a non-2xx answer into a build
 * failure. The build id sent is the one the resource task writes into the APK, so an upload can be
 * matched to an app build.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * POSTs the variant's ProGuard mapping file to the URL in the project property embrace.uploadUrl,
 * naming the application id, the variant and the build id in the query. Without that URL it
 * uploads nothing.
 */
public class ProguardArtifactUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    private static final Logger logger = Logger.newLogger(ProguardArtifactUploadTask.class);

    @Override
    public void onRun() {
        // findProperty also sees values passed with -P on the command line; the value goes into
        // the URL through its toString.
        Object uploadUrl = getProject().findProperty("embrace.uploadUrl");
        if (uploadUrl == null) {
            logger.info("No upload URL is set (embrace.uploadUrl). Skipping ProGuard mapping upload.");
            return;
        }
        // Throws if no BuildInfo was registered for this variant.
        BuildInfo buildInfo = context.getBuildInfo(variant.getName());
        int status;
        try {
            URL url = new URL(String.format("%s?applicationId=%s&variant=%s&buildId=%s", uploadUrl,
                    URLEncoder.encode(buildInfo.getApplicationId(), "UTF-8"),
                    URLEncoder.encode(buildInfo.getName(), "UTF-8"), buildInfo.getBuildId()));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Required before getOutputStream can send a request body.
            connection.setDoOutput(true);
            // Closing the stream ends the body before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(variant.getMappingFile().toPath(), out);
            }
            // Sends the request if it has not gone yet and waits for the status line.
            status = connection.getResponseCode();
        } catch (IOException ex) {
            // I/O failures, an unreachable server among them, fail the task unchecked.
            throw new UncheckedIOException(ex);
        }
        // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 500 gives 5 and
        // fails the build with this message.
        if (status / 100 != 2) {
            throw new IllegalStateException(String.format("ProGuard mapping upload failed: {status=%d, variant=%s}.",
                    status, variant.getName()));
        }
        logger.info(String.format("Uploaded ProGuard mapping: {variant=%s, buildId=%s}.", variant.getName(), buildInfo.getBuildId()));
    }
}
