/*
 * Tests the configuration fetch path against the stub service. It covers a network fetch that is
 * applied and stored in the cache folder, the fallback from a CDN miss to the API, and the error
 * statuses and reports for a wrong application, a bad signature, a closed port and a missing
 * payload. It also covers the choice at setup between stored, embedded and network configurations.
 * setup shuts down any running Core, clears the shared results list and waits up to 20 seconds, so
 * results holds only the fetch results of the latest setup, in the order the handler received
 * them. written returns the payload file's modification time, which tests expect back as the
 * configuration's signed date.
 */
package io.rollout.configuration;

import io.rollout.StubService;
import io.rollout.client.*;
import io.rollout.reporting.DeviceProperties;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static io.rollout.client.FetcherStatus.*;
import static org.junit.Assert.*;

public class ConfigurationFetchTest {
    @ClassRule public static final StubService stub = new StubService();
    /**
     * The fetched handler fills this list, and it may run on other threads, hence a copy-on-write
     * list.
     */
    final List<FetcherResults> results = new CopyOnWriteArrayList<>();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After public void shutdown() {
        Core.shutdown();
    }

    static String payload(String app) {
        return "{\"application\": \"" + app + "\", \"experiments\": [], \"targetGroups\": []}";
    }

    /**
     * Tests expect this modification time back as the creation date and as the stored signedDate.
     */
    static long written(String key, String app) throws Exception {
        stub.writePayload(key, payload(app));
        return new File(stub.folder, key + ".json").lastModified();
    }

    List<FetcherResults> setup(String key, File cache, boolean noCache, NetworkConfigurationsOptions net, boolean verify,
                               EmbeddedCacheConfiguration embedded) throws Exception {
        // A test may call setup several times, and the @After shutdown runs only once the whole
        // test is over.
        if (Core.getState() != CoreState.Initial) Core.shutdown();
        results.clear();
        Settings settings = new Settings(key, cache.getPath(), noCache, true, true, true);
        // The last option is !verify, so verify true turns checking on, and the stub's payloads
        // then fail it with SignatureVerificationError.
        OptionsBase options = new StubService.Options(results::add, null, net, null, !verify);
        Core.setup(settings, options, new DeviceProperties(settings, "1.0.0", "Java"), null, embedded).get(20, TimeUnit.SECONDS);
        return results;
    }

    static void assertResult(FetcherResults r, FetcherStatus status, Long signed, FetcherError error) {
        assertEquals(status, r.getFetcherStatus());
        // Compares milliseconds, or null when the result has no creation date, as error results
        // show.
        assertEquals(signed, r.getCreationDate() == null ? null : r.getCreationDate().getTime());
        assertEquals(error, r.getErrorDetails());
    }

    @Test public void setupFetchesAppliesAndStoresConfiguration() throws Exception {
        String key = UUID.randomUUID().toString();
        long signed = written(key, key);
        File cache = tmp.newFolder();
        setup(key, cache, false, stub.networkOptions(false), false, null);
        assertEquals(1, results.size());
        assertResult(results.get(0), AppliedFromNetwork, signed, null);
        assertTrue(results.get(0).hasChanges());
        // The cache file "configuration" must hold the signed date, which proves the fetched
        // configuration was stored.
        assertTrue(new String(Files.readAllBytes(new File(cache, "configuration").toPath()), "UTF-8").contains("\"signedDate\": " + signed));
    }

    @Test public void cdnMissFallsBackToApiThenCdnServes() throws Exception {
        String key = UUID.randomUUID().toString();
        long signed = written(key, key);
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr")); // the wire keys stay ASCII under a Turkish default locale
        try {
            // Restoring the locale in finally keeps the default intact for later tests even if
            // setup throws.
            setup(key, tmp.newFolder(), false, stub.networkOptions(true), false, null);
        } finally {
            Locale.setDefault(locale);
        }
        // The first fetch tries the CDN with a distinct_id query, gets 404, and then posts to the
        // API.
        assertNotNull(stub.waitFor("GET /cdn/" + key + "/|distinct_id=|-> 404", 1000));
        assertNotNull(stub.waitFor("POST /device/get_configuration/" + key + "/|-> 200", 1000));
        assertResult(results.get(0), AppliedFromNetwork, signed, null);

        Core.fetch();
        assertNotNull(stub.waitFor("GET /cdn/" + key + "/|-> 200", 1000));
        // The second fetch is served by the CDN, so the API saw only the one post made during
        // setup.
        assertEquals(1, stub.count("POST /device/get_configuration/" + key));
        assertResult(results.get(1), AppliedFromNetwork, signed, null);
        assertFalse(results.get(1).hasChanges()); // same data as before
        assertEquals(0, stub.count("POST /errors|" + key)); // a CDN miss is no error
    }

    @Test public void fetchErrorsReachHandlerAndReporter() throws Exception {
        String hex = "0123456789abcdef01234567";
        written(hex, "another-app");
        setup(hex, tmp.newFolder(), true, stub.networkOptions(false), false, null);
        // A payload whose application differs from the key fails with MismatchAppKey and carries
        // no creation date.
        assertResult(results.get(0), ErrorFetchedFailed, null, FetcherError.MismatchAppKey);

        written(hex, hex);
        // The payload now matches the key, but with verification on it fails, and an error report
        // carrying app_key and buid is posted.
        setup(hex, tmp.newFolder(), true, stub.networkOptions(false), true, null);
        assertResult(results.get(0), ErrorFetchedFailed, null, FetcherError.SignatureVerificationError);
        String buid = Core.getInstance().getBuid().getValue();
        assertNotNull(stub.waitFor("POST /errors|Signature verification failed|\"app_key\":\"" + hex + "\"|\"buid\":\"" + buid + "\"", 5000));

        int closedPort;
        // Binding port 0 and closing the socket yields a port that is most likely unbound, so the
        // fetch fails with NetworkError.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String uuid = UUID.randomUUID().toString();
        NetworkConfigurationsOptions closed = new NetworkConfigurationsOptions("http://localhost:" + closedPort, null, null, null, null, null);
        setup(uuid, tmp.newFolder(), true, closed, false, null);
        assertResult(results.get(0), ErrorFetchedFailed, null, FetcherError.NetworkError);
        assertNotNull(stub.waitFor("POST /errors|Failed to fetch configuration|" + uuid, 5000));

        setup(uuid, tmp.newFolder(), true, stub.networkOptions(false), false, null); // no payload file: 404
        assertResult(results.get(0), ErrorFetchedFailed, null, FetcherError.NetworkError);
    }

    @Test public void storedAndEmbeddedConfigurationsAtSetup() throws Exception {
        String key = UUID.randomUUID().toString();
        long signed = written(key, key);
        File cache = tmp.newFolder();
        setup(key, cache, false, stub.networkOptions(false), false, null);

        // The second setup on the same cache first applies the stored configuration, then the
        // network one, which reports no changes because the data is identical.
        setup(key, cache, false, stub.networkOptions(false), false, null);
        assertEquals(2, results.size());
        assertResult(results.get(0), AppliedFromLocalStorage, signed, null);
        assertResult(results.get(1), AppliedFromNetwork, signed, null);
        assertFalse(results.get(1).hasChanges());

        JSONObject embedded = new JSONObject().put("data", payload(key)).put("signature", "");
        // embedded.put changes the same object, so each setup sees only the signedDate just put:
        // signed + 1000 beats the stored configuration, while signed - 1000 loses to it.
        setup(key, cache, false, stub.networkOptions(false), false, new EmbeddedCacheConfiguration(embedded.put("signedDate", signed + 1000).toString()));
        assertResult(results.get(0), AppliedFromEmbedded, signed + 1000, null);
        setup(key, cache, false, stub.networkOptions(false), false, new EmbeddedCacheConfiguration(embedded.put("signedDate", signed - 1000).toString()));
        assertResult(results.get(0), AppliedFromLocalStorage, signed, null);

        // With noCache true the stored configuration is skipped, leaving a single network result.
        setup(key, cache, true, stub.networkOptions(false), false, null);
        assertEquals(1, results.size());
        assertResult(results.get(0), AppliedFromNetwork, signed, null);
    }
}
