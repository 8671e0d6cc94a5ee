/*
 * Tests that setup posts the client's state to the state store: the platform, the registered flags
 * with their defaults and options, and the custom properties with their types. It also tests that
 * a state the state CDN already knows is not posted again until a new flag is registered. setup
 * writes an empty configuration and registers the "state" container and two custom properties
 * before Core.setup, so the first posted body already holds all of them. A fresh key per instance
 * means posted matches only this test's requests.
 */
package io.rollout.configuration;

import io.rollout.StubService;
import io.rollout.client.Core;
import io.rollout.client.Settings;
import io.rollout.flags.RoxStringBase;
import io.rollout.reporting.DeviceProperties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;

import java.util.UUID;

import static org.junit.Assert.*;

public class StateSenderTest {
    @ClassRule public static final StubService stub = new StubService();
    final String key = UUID.randomUUID().toString();
    final String posted = "POST /device/update_state_store/" + key + "/";

    public static class Flags implements RoxContainer {
        final RoxStringBase title = new RoxStringBase("hello", new String[] {"hello", "bye"});
    }

    public static class More implements RoxContainer {
        final RoxStringBase extra = new RoxStringBase("x", new String[0]);
    }

    @After public void shutdown() {
        Core.shutdown();
    }

    void setup() throws Exception {
        stub.writePayload(key, "{\"application\":\"" + key + "\",\"experiments\":[]}");
        Core.register("state", new Flags());
        Core.setCustomStringProperty("tier", "gold");
        Core.setCustomIntegerProperty("age", 30);
        // The fourth Settings argument is false here, and this test expects the state to be
        // posted.
        Settings settings = new Settings(key, null, true, false, true, true);
        Core.setup(settings, new StubService.Options(null, null, stub.networkOptions(false), null, true),
                new DeviceProperties(settings, "1.0.0", "Java"), null, null).get();
    }

    static JSONObject find(JSONArray array, String name) {
        for (int i = 0; i < array.length(); i++) {
            if (name.equals(array.getJSONObject(i).getString("name"))) return array.getJSONObject(i);
        }
        throw new AssertionError(name + " not in " + array);
    }

    @Test public void setupSendsState() throws Exception {
        setup();
        String line = stub.waitFor(posted, 5000);
        assertNotNull(line);
        // The body is read between "body=" and the last " -> ", so a body that itself contains "
        // -> " stays whole.
        JSONObject body = new JSONObject(line.substring(line.indexOf("body=") + 5, line.lastIndexOf(" -> ")));
        assertEquals("Java", body.getString("platform"));
        JSONObject flag = find(body.getJSONArray("feature_flags"), "state.title");
        assertEquals("hello", flag.getString("defaultValue"));
        assertEquals("[\"hello\",\"bye\"]", flag.getJSONArray("options").toString());
        // The string tier maps to "String" and the integer age maps to "Number".
        assertEquals("String", find(body.getJSONArray("custom_properties"), "tier").getString("externalType"));
        assertEquals("Number", find(body.getJSONArray("custom_properties"), "age").getString("externalType"));
    }

    @Test public void knownStateSkipsPostAndNewFlagResends() throws Exception {
        setup();
        assertNotNull(stub.waitFor(posted, 5000));
        Core.shutdown();
        // Clearing the stub's log means later counts see only requests made after the second
        // setup.
        stub.clear();
        setup(); // same flags and properties: the state CDN knows this state
        assertNotNull(stub.waitFor("GET /state-cdn/" + key + "/|-> 200", 5000));
        Core.register("more", new More()); // a new flag: the state is sent again a few seconds on
        String line = stub.waitFor(posted, 8000);
        assertNotNull(line);
        assertTrue(line.contains("more.extra"));
        // Exactly one post: the second setup posted nothing, and only registering "more" caused a
        // send.
        assertEquals(1, stub.count(posted));
    }
}
