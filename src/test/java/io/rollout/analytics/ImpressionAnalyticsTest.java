/*
 * Checks that flag reads become impression events posted to the analytics endpoint, and only when
 * analytics is switched on. Each test writes a payload to the stub service, registers a container
 * of two string flags, sets up Core against the service and reads the flags. Shutdown after every
 * test resets Core.
 */
package io.rollout.analytics;

import io.rollout.StubService;
import io.rollout.client.Core;
import io.rollout.client.Settings;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.RoxStringBase;
import io.rollout.reporting.DeviceProperties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;

import java.util.UUID;

import static org.junit.Assert.*;

public class ImpressionAnalyticsTest {
    @ClassRule public static final StubService stub = new StubService();
    /**
     * JUnit makes a new instance for each test, so each test gets its own key, payload file and
     * log lines to match.
     */
    final String key = UUID.randomUUID().toString();
    /**
     * Matches a logged POST to the impressions path whose line also contains this test's key.
     */
    final String impressions = "POST /analytics/impressions|" + key;
    final Flags flags = new Flags();

    public static class Flags implements RoxContainer {
        final RoxStringBase plain = new RoxStringBase("off", new String[0]);
        final RoxStringBase sticky = new RoxStringBase("off", new String[0]);
    }

    @After public void shutdown() {
        Core.shutdown();
    }

    /**
     * Builds one experiment JSON object. The condition is inserted inside a JSON string, so
     * callers pass it already escaped, and extra adds trailing fields.
     */
    static String exp(String flag, String condition, String extra) {
        return "{\"id\":\"" + flag + "\",\"name\":\"" + flag + "\",\"condition\":\"" + condition + "\",\"flags\":[\"" + flag + "\"]" + extra + "}";
    }

    DeviceProperties setup(boolean analyticsFlag, boolean doNotSendAnalytics) throws Exception {
        // Both flags get a condition that yields the string "on", and the sticky one adds a
        // stickinessProperty of user. The optional rox.internal.analytics experiment, with
        // condition true, is the one the tests expect to switch analytics on.
        stub.writePayload(key, "{\"application\":\"" + key + "\",\"experiments\":[" + exp("impressions.plain", "\\\"on\\\"", "") + ","
                + exp("impressions.sticky", "\\\"on\\\"", ",\"stickinessProperty\":\"user\"")
                + (analyticsFlag ? "," + exp("rox.internal.analytics", "true", "") : "") + "]}");
        Core.register("impressions", flags);
        Core.setCustomStringProperty("user", "u-42");
        // The fifth argument carries doNotSendAnalytics.
        Settings settings = new Settings(key, null, true, true, doNotSendAnalytics, true);
        DeviceProperties device = new DeviceProperties(settings, "1.0.0", "Java");
        Core.setup(settings, new StubService.Options(null, null, stub.networkOptions(false), null, true), device, null, null).get();
        return device;
    }

    @Test public void flagReadsReachAnalyticsAtShutdown() throws Exception {
        DeviceProperties device = setup(true, false);
        assertEquals("on", flags.plain.getValue());
        assertEquals("on", flags.sticky.getValue());
        Thread.sleep(300); // reported events reach the queue on their own thread
        Core.shutdown(); // flushes the queue at once, before the 5-second tick
        String line = stub.waitFor(impressions, 2000);
        assertNotNull(line);
        // The body is cut from the logged line between "body=" and the last " -> ".
        JSONObject body = new JSONObject(line.substring(line.indexOf("body=") + 5, line.lastIndexOf(" -> ")));
        JSONArray events = body.getJSONArray("events");
        assertEquals(2, events.length());
        for (int i = 0; i < 2; i++) {
            JSONObject event = events.getJSONObject(i);
            boolean sticky = event.getString("flag").equals("impressions.sticky");
            assertTrue(sticky || event.getString("flag").equals("impressions.plain"));
            assertEquals("on", event.getString("value"));
            // The sticky flag's event carries the user property value u-42 as its distinct id,
            // while the plain flag's event carries the device's random id.
            assertEquals(sticky ? "u-42" : device.getDistinctId(), event.getString("distinctId"));
        }
    }

    @Test public void nothingSentWithAnalyticsOffOrDisabled() throws Exception {
        setup(false, false);
        assertEquals("on", flags.plain.getValue());
        Core.shutdown();
        // Same key and payload again, this time with analytics switched on but doNotSendAnalytics
        // set.
        setup(true, true);
        assertEquals("on", flags.plain.getValue());
        Core.shutdown();
        // Half a second with no matching line counts as nothing sent by either setup.
        assertNull(stub.waitFor(impressions, 500));
    }
}
