/*
 * Tests that the client refetches when the stub pushes a change over its event stream, that the
 * rox.internal.pushUpdates flag opens and closes that stream, that rox.internal.throttleInSeconds
 * skips fetches inside its window, and that a periodic fetch picks up changes without any push.
 * Each test writes a payload with write, starts the client with setup, and then polls either the
 * stub's printed request log (await, awaitStream, stub.waitFor) or the flag value (awaitColor).
 * The shared Flags container is registered under "push", so push.color is the value every test
 * observes. shutdown resets the static Core after each test, so the next setup can register "push"
 * again.
 */
package io.rollout.client;

import io.rollout.StubService;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.RoxStringBase;
import io.rollout.reporting.DeviceProperties;
import org.junit.*;

import java.util.UUID;

import static org.junit.Assert.*;

public class PushAndThrottleTest {
    @ClassRule public static final StubService stub = new StubService();
    final String key = UUID.randomUUID().toString();
    final Flags flags = new Flags();

    public static class Flags implements RoxContainer {
        final RoxStringBase color = new RoxStringBase("none", new String[0]);
    }

    @After public void shutdown() {
        Core.shutdown();
    }

    // The payload gives push.color the value and sets internal flags given as "name=condition"
    void write(String color, String... internal) throws Exception {
        // Each call rebuilds the whole payload, so any internal flag left out is absent from the
        // next configuration; write("blue") after write("green", "pushUpdates=true") turns push
        // off.
        StringBuilder b = new StringBuilder("{\"application\":\"" + key + "\",\"experiments\":[" + exp("push.color", "\"" + color + "\""));
        for (String flag : internal) {
            // Each entry is split on "=" and only parts [0] and [1] are used, so a condition must
            // not contain "="; "throttleInSeconds=\"30\"" becomes flag
            // rox.internal.throttleInSeconds with condition "30".
            b.append(',').append(exp("rox.internal." + flag.split("=")[0], flag.split("=")[1]));
        }
        stub.writePayload(key, b + "]}");
    }

    static String exp(String flag, String condition) {
        // The condition sits inside a JSON string, so its double quotes are escaped; the id, the
        // name and the single flag all use the full flag name.
        return "{\"id\":\"" + flag + "\",\"name\":\"" + flag + "\",\"condition\":\"" + condition.replace("\"", "\\\"") + "\",\"flags\":[\"" + flag + "\"]}";
    }

    void setup(boolean periodic) throws Exception {
        Core.register("push", flags);
        // The last Settings argument is !periodic, and only the periodic case also sets a 1-second
        // fetch interval, which periodicFetchPicksUpChange relies on.
        Settings settings = new Settings(key, null, true, true, true, !periodic);
        StubService.Options options = new StubService.Options(null, null, stub.networkOptions(false), null, true);
        if (periodic) options.withFetchInterval(1);
        // get() blocks until setup finishes, so the first payload's value is already applied when
        // tests assert it immediately afterwards.
        Core.setup(settings, options, new DeviceProperties(settings, "1.0.0", "Java"), null, null).get();
    }

    void awaitColor(String expected) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, and then asserts, so a value that never
        // arrives fails showing the last value seen.
        for (int i = 0; i < 100 && !expected.equals(flags.color.getValue()); i++) Thread.sleep(50);
        assertEquals(expected, flags.color.getValue());
    }

    // Waits until the stub printed at least n lines with the parts; returns their count
    int await(String parts, int n) throws InterruptedException {
        // The returned count may exceed n, which lets callers assert an exact number and catch
        // extra requests.
        for (int i = 0; i < 100 && stub.count(parts) < n; i++) Thread.sleep(50);
        return stub.count(parts);
    }

    void awaitStream() throws InterruptedException {
        assertNotNull(stub.waitFor("GET /sse/" + key + " -> 200", 5000));
        Thread.sleep(200); // the stand-in notes the file's stamp just after printing the line
    }

    String configs() {
        return "POST /device/get_configuration/" + key;
    }

    @Test public void pushChangedRefetchesWithoutTimer() throws Exception {
        write("red", "pushUpdates=true");
        setup(false);
        assertEquals("red", flags.color.getValue());
        // setup(false) starts no timer, so once the stream is open, only a pushed change can bring
        // the blue value.
        awaitStream();
        write("blue", "pushUpdates=true");
        assertNotNull(stub.waitFor("PUSH changed " + key + " -> 1", 5000));
        awaitColor("blue");
    }

    @Test public void pushFollowsInternalFlag() throws Exception {
        write("red");
        setup(false);
        // The first payload has no pushUpdates flag, so no stream request may appear within 500
        // ms.
        assertNull(stub.waitFor("GET /sse/" + key, 500));
        write("green", "pushUpdates=true");
        // This manual fetch applies pushUpdates=true, and that is what opens the stream.
        Core.fetch();
        awaitStream();
        write("blue"); // pushed; the refetch turns push off and closes the connection
        awaitColor("blue");
        int fetched = stub.count(configs());
        write("yellow");
        // Two notices are counted, one for blue and one for yellow.
        assertEquals(2, await("PUSH changed " + key, 2));
        Thread.sleep(1000);
        // The fetch count is unchanged a second after the yellow notice, so push is off and yellow
        // is never applied.
        assertEquals(fetched, stub.count(configs()));
        assertEquals("blue", flags.color.getValue());
    }

    @Test public void throttleSkipsFetchesWithinWindow() throws Exception {
        String push = "pushUpdates=true", seconds = "throttleInSeconds=\"30\"";
        write("a", push, seconds);
        setup(false); // fetch 1, before any throttle is known
        awaitStream();
        Core.fetch(); // fetch 2 opens the 30 s window
        Core.fetch(); // skipped
        write("b", push, seconds); // push fetch 3: not throttled while throttleInPush is off
        awaitColor("b");
        assertEquals(3, await(configs(), 3));
        write("cc", push, seconds, "throttleInPush=true"); // push fetch 4, under the old rules
        awaitColor("cc");
        assertEquals(4, await(configs(), 4));
        write("ddd", push, seconds, "throttleInPush=true"); // push fetch throttled
        // The three notices are for b, cc and ddd.
        assertEquals(3, await("PUSH changed " + key, 3));
        Thread.sleep(1000);
        // The ddd notice led to no fetch: the count stays at 4 and the value stays cc.
        assertEquals(4, stub.count(configs()));
        assertEquals("cc", flags.color.getValue());
    }

    @Test public void periodicFetchPicksUpChange() throws Exception {
        write("red");
        // awaitColor's 5-second poll spans several 1-second fetch intervals.
        setup(true);
        assertEquals("red", flags.color.getValue());
        write("blue");
        awaitColor("blue");
    }
}
