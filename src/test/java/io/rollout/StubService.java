/*
 * JUnit class rule that starts a stub flag service as a separate Java process before a test class
 * and stops it afterwards. A daemon thread copies everything the process prints into a
 * synchronized list, and tests poll that list with waitFor or count to see which requests arrived.
 * While the rule is active, the SDK's error-report URL points at the service, and its previous
 * value is restored at the end.
 */
package io.rollout;

import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.client.ImpressionHandler;
import io.rollout.client.NetworkConfigurationsOptions;
import io.rollout.client.OptionsBase;
import io.rollout.properties.DynamicPropertyRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * A class rule that runs the flag service stand-in of stubs/ on a free port with a temporary
 * payload folder, and keeps the lines it prints.
 */
public class StubService extends ExternalResource {
    public File folder;
    public String url;
    private Process process;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Captured when the rule object is created, before before() changes it, so after() can put it
     * back or clear it.
     */
    private final String previousErrorsUrl = System.getProperty("rox.errors.url");

    @Override
    protected void before() throws Exception {
        folder = Files.createTempDirectory("flags").toFile();
        int port;
        // Port 0 makes the OS choose a free port; the socket is closed so that the child process
        // can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://localhost:" + port;
        // Runs the single-file source with the current JVM's java binary. The path is relative to
        // the working directory, and stderr is merged so that errors show up among the lines.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FlagService.java", "" + port, folder.getPath())
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a reader blocked on the output never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the service prints that it is ready, for at most 30 seconds.
        waitFor("listening on port", 30000);
        // The SDK's error reports come here too
        System.setProperty("rox.errors.url", url + "/errors");
    }

    public void writePayload(String key, String payload) throws Exception {
        Files.write(new File(folder, key + ".json").toPath(), payload.getBytes(StandardCharsets.UTF_8));
    }

    /** The first printed line that contains every part, waiting up to the timeout; null when none. */
    public String waitFor(String parts, long timeoutMillis) throws InterruptedException {
        // The do-while makes at least one scan even with a zero timeout. Lines stay in the list
        // until clear(), so an old matching line is returned at once.
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String line : lines()) {
                if (containsAll(line, parts)) {
                    return line;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Counts only what has already arrived, without waiting.
     */
    public int count(String parts) {
        int count = 0;
        for (String line : lines()) {
            if (containsAll(line, parts)) {
                count++;
            }
        }
        return count;
    }

    public void clear() {
        lines.clear();
    }

    private List<String> lines() {
        // Iterating a synchronized list needs its lock, since the reader thread may add lines
        // meanwhile; the copy then lets callers iterate freely.
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    // Parts are separated by "|"
    private static boolean containsAll(String line, String parts) {
        // For example, "POST /analytics/impressions|abc" matches a line that holds both texts, in
        // any order.
        for (String part : parts.split("\\|")) {
            if (!line.contains(part)) {
                return false;
            }
        }
        return true;
    }

    public NetworkConfigurationsOptions networkOptions(boolean withCdn) {
        // Every endpoint points at the service under its own path; the CDN one is null when
        // withCdn is false.
        return new NetworkConfigurationsOptions(url + "/device/get_configuration", withCdn ? url + "/cdn" : null,
                url + "/device/update_state_store", url + "/state-cdn", url + "/analytics", url + "/sse");
    }

    @Override
    protected void after() {
        if (previousErrorsUrl == null) {
            System.clearProperty("rox.errors.url");
        } else {
            System.setProperty("rox.errors.url", previousErrorsUrl);
        }
        // Stops the service process; the temporary folder is left on disk.
        process.destroy();
    }

    /** The caller's options, as a platform SDK would subclass them. */
    public static class Options extends OptionsBase {
        public Options(ConfigurationFetchedHandler fetchedHandler, ImpressionHandler impressionHandler, NetworkConfigurationsOptions network,
                       DynamicPropertyRule dynamicPropertyRule, boolean disableSignatureVerification) {
            super(fetchedHandler, impressionHandler, null, network, dynamicPropertyRule, disableSignatureVerification);
        }

        /**
         * Sets the inherited fetch interval field and returns this, so calls can be chained.
         */
        public Options withFetchInterval(long seconds) {
            fetchIntervalInSeconds = seconds;
            return this;
        }
    }
}
