/*
 * Exercises Core.setup against the stub service: state changes across setup and shutdown, key
 * validation, and how the key form and the options choose the endpoints that get requested. Each
 * setup waits up to 20 seconds for its future, and Core is shut down after every test so the next
 * one starts from Initial.
 */
package io.rollout.client;

import io.rollout.StubService;
import io.rollout.reporting.DeviceProperties;

import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

public class CoreSetupTest {
    @ClassRule public static final StubService stub = new StubService();

    @After
    public void shutdown() {
        Core.shutdown();
    }

    private static CoreState setup(String key, OptionsBase options) throws Exception {
        // The fifth argument, doNotSendAnalytics, is true in all these setups.
        Settings settings = new Settings(key, null, true, true, true, true);
        return Core.setup(settings, options, new DeviceProperties(settings, "1.0.0", "Java"), null, null).get(20, TimeUnit.SECONDS);
    }

    private static OptionsBase options(boolean withCdn) {
        return new StubService.Options(null, null, stub.networkOptions(withCdn), null, true);
    }

    @Test
    public void setsUpShutsDownAndSetsUpAgain() throws Exception {
        assertEquals(CoreState.Set, setup("3e1b2c4d-0000-4000-8000-000000000001", options(false)));
        assertNotNull(Core.getInstance());
        Core.shutdown();
        assertEquals(CoreState.Initial, Core.getState());
        assertNull(Core.getInstance());
        assertEquals(CoreState.Set, setup("3e1b2c4d-0000-4000-8000-000000000001", options(false)));
    }

    @Test
    public void rejectsBadKeysUntilAValidSetup() throws Exception {
        // Empty, malformed and upper-case hex keys must each fail with SetupException and leave
        // Core Corrupted; a later lower-case key of the same length still reaches Set.
        for (String key : new String[] {"", "not-a-key", "ABCDEF0123456789ABCDEF01"}) {
            try {
                setup(key, options(false));
                fail("accepted " + key);
            } catch (Core.SetupException expected) {
            }
            assertEquals(CoreState.Corrupted, Core.getState());
        }
        assertEquals(CoreState.Set, setup("0123456789abcdef01234567", options(false)));
    }

    @Test
    public void choosesTheEnvironment() throws Exception {
        String legacy = "0123456789abcdef0123abcd", uuid = "3e1b2c4d-0000-4000-8000-000000000002";
        String network = "3e1b2c4d-0000-4000-8000-000000000003";
        // A 24-character hex key and a UUID key must each be sent, through the proxy, to a
        // different configuration API host.
        assertProxiedTo(legacy, "https://x-api.rollout.io/device/get_configuration/");
        assertProxiedTo(uuid, "https://api.cloudbees.io/device/get_configuration/");

        // With CDN options, both the CDN path and the configuration API must be requested for the
        // key.
        setup(network, options(true));
        assertNotNull(stub.waitFor("GET /cdn/" + network + "/", 5000));
        assertNotNull(stub.waitFor("POST /device/get_configuration/" + network + "/", 5000));
        Core.shutdown();

        // Roxy: only the configuration API at the roxy URL, and no key check
        setup("roxy-app", new OptionsBase(null, null, new URL(stub.url), null, null, false) { });
        assertNotNull(stub.waitFor("POST /device/get_configuration/roxy-app/", 5000));
        // Counted right after the configuration request appears in the log.
        assertEquals(0, stub.count("/cdn/roxy-app/"));
    }

    // Without network options every request goes through the simple proxy, the real target in its query
    private static void assertProxiedTo(String key, String api) throws Exception {
        OptionsBase options = new StubService.Options(null, null, null, null, true);
        options.setProxyConfig(new SimpleProxyConfig(stub.url));
        assertEquals(CoreState.Set, setup(key, options));
        // The logged line shows the real target URL, encoded into the roxTargetUrl query
        // parameter.
        assertNotNull(stub.waitFor("POST / ?roxTargetUrl=" + URLEncoder.encode(api + key + "/", "UTF-8"), 5000));
        Core.shutdown();
    }
}
