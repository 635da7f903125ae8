/*
 * Starts a local HTTP server before each test, runs the gradle command on the example project in a
 * child process, and checks the console output, the built files and the recorded requests. Each
 * test gets a fresh server on a free port, and requests and uploadStatus are shared between the
 * server's handler thread and the test thread.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Builds example/ with the gradle command, as a user does, against the published plugin. A server
 * on 127.0.0.1 records each request (URI, then the unzipped body) and stands in for the mapping
 * upload and Sentry.
 */
public class ExampleBuildTest {
    /**
     * Added to from the handler thread and read by the test thread, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Returned only for the path /upload, while every other path gets 200; volatile so the handler
     * thread sees a test's change.
     */
    private volatile int uploadStatus = 200;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which serverUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            // Bodies marked gzip by this header are unzipped so the assertions can search their
            // text.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            // The \A delimiter makes next return the whole body as a single token.
            requests.add(exchange.getRequestURI() + "\n" + new Scanner(body, "UTF-8").useDelimiter("\\A").next());
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/upload") ? uploadStatus : 200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void registersTasksOfEachVariantInAndroidTaskGraph() throws Exception {
        // Without embrace.uploadUrl the upload task uploads nothing and the build goes on.
        String output = gradle(true, "assembleDebug", "assembleRelease");
        // Each chain must start in this order in the console output.
        assertOrder(output, "compileDebugJavaWithJavac", "injectEmbraceResourcesDebug", "processDebugJavaRes", "assembleDebug");
        assertOrder(output, "compileReleaseJavaWithJavac", "injectEmbraceResourcesRelease", "processReleaseJavaRes",
                "transformClassesAndResourcesWithProguardForRelease", "uploadEmbraceProguardArtifactRelease");
        // Neither an upload nor a Sentry report was sent.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void injectsBuildInfoAndUploadsMappingOfSameBuild() throws Exception {
        gradle(true, "assembleRelease", "-Pembrace.uploadUrl=" + serverUrl() + "/upload");
        Properties properties = new Properties();
        try (ZipFile apk = new ZipFile("example/build/outputs/apk/example-release-unsigned.apk")) {
            properties.load(apk.getInputStream(apk.getEntry("embrace.properties")));
        }
        assertEquals("com.example.hello", properties.getProperty("applicationId"));
        String mapping = new String(Files.readAllBytes(Paths.get("example/build/outputs/mapping/release/mapping.txt")), UTF_8);
        // Exactly one request: its query carries the buildId read from the APK and its body equals
        // the mapping file, which ties both to the same build.
        assertEquals(Arrays.asList(String.format("/upload?applicationId=com.example.hello&variant=release&buildId=%s\n%s",
                properties.getProperty("buildId"), mapping)), requests);
    }

    @Test
    public void failingUploadFailsBuildAndIsReportedToSentry() throws Exception {
        // Makes /upload answer 500, so the status check in the upload task fails the build.
        uploadStatus = 500;
        String output = gradle(false, "assembleRelease", "-Pembrace.uploadUrl=" + serverUrl() + "/upload",
                "-Pembrace.sentryDsn=" + serverUrl().replace("//", "//key@") + "/1");
        String message = "ProGuard mapping upload failed: {status=500, variant=release}.";
        assertTrue(output, output.contains("> " + message));
        // The Sentry event arrives at /api/1/envelope/ and must carry the failure message and the
        // project tag.
        assertTrue(requests.toString(), requests.stream().anyMatch(request -> request.startsWith("/api/1/envelope/")
                && request.contains("\"value\":\"" + message) && request.contains("\"tags\":{\"project\":\"example\"}")));
    }

    @Test
    public void rulesTasksWriteAndDeleteRulesFile() throws Exception {
        File rules = new File("example/swazzling-rules.txt");
        gradle(true, "compileDebugJavaWithJavac", "generateEmbraceSwazzlingRules");
        // Only the example's two compiled classes, sorted, one per line.
        assertEquals(Arrays.asList("com.example.hello.BuildConfig", "com.example.hello.MainActivity"), Files.readAllLines(rules.toPath()));
        String output = gradle(true, "cleanEmbraceProject");
        assertOrder(output, "clean", "cleanEmbraceProject", "cleanEmbraceSwazzlingRules");
        // Checked separately from the chain above, because only the relative order of these two is
        // required.
        assertOrder(output, "cleanEmbraceProject", "preBuild");
        assertFalse(rules.exists());
        // The clean also removed the example's build folder.
        assertFalse(new File("example/build").exists());
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String gradle(boolean success, String... arguments) throws Exception {
        // The plain console prints each task on its own line starting with a colon, which
        // assertOrder searches for; -p selects the example project.
        List<String> command = new ArrayList<>(Arrays.asList("gradle", "--console=plain", "-p", "example"));
        command.addAll(Arrays.asList(arguments));
        File log = File.createTempFile("gradle", ".log");
        // Errors are merged into the output, and both go to a temp log file that is read after the
        // process exits; exit code 0 counts as success.
        boolean succeeded = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start().waitFor() == 0;
        String output = new String(Files.readAllBytes(log.toPath()), UTF_8);
        // When the build result differs from the expected one, the test fails with the whole log
        // as its message.
        assertEquals(output, success, succeeded);
        return output;
    }

    /**
     * The tasks start lines of the plain console output in this order.
     */
    private static void assertOrder(String output, String... taskNames) {
        int index = 0;
        for (String taskName : taskNames) {
            // Searches from just past the previous match, so each name must appear later. A
            // missing name gives -1 + 1 = 0 and fails; matches at 10 and then 40 give index 11 and
            // then 41.
            index = output.indexOf("\n:" + taskName, index) + 1;
            assertTrue(String.format("%s is missing or out of order in:%n%s", taskName, output), index > 0);
        }
    }
}
