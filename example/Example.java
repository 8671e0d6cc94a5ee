// Plays the caller of the SDK core against the flag service stand-in in stubs/ (see README).
// Usage: java -cp <classpath> example/Example.java <service URL> <tier> <age> [wait seconds]
import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.client.Core;
import io.rollout.client.FetcherResults;
import io.rollout.client.ImpressionHandler;
import io.rollout.client.NetworkConfigurationsOptions;
import io.rollout.client.OptionsBase;
import io.rollout.client.Settings;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.ImpressionEvent;
import io.rollout.flags.RoxStringBase;
import io.rollout.reporting.DeviceProperties;

public class Example {
    /**
     * Passed as the roxKey of Settings below; when the environment asks for API key checks,
     * ConfigurationFactory rejects payloads whose application differs from it.
     */
    static final String KEY = "6b0c9a35-3f2e-4b8e-9a4b-6c3f5b2d1e7a";

    /**
     * Register reads these fields by reflection, so under the namespace "demo" they become the
     * flags "demo.color" and "demo.showBanner".
     */
    static class Flags implements RoxContainer {
        final RoxStringBase color = new RoxStringBase("blue", new String[] {"red", "blue", "green"});
        final RoxStringBase showBanner = new RoxStringBase("false", new String[] {"false", "true"});
    }

    static class Options extends OptionsBase {
        Options(String url, ConfigurationFetchedHandler fetched, ImpressionHandler impressions) {
            // Every endpoint hangs off the one base URL: a base "u" gives
            // "u/device/get_configuration" for the configuration API and "u/analytics" for
            // analytics.
            super(fetched, impressions, null, new NetworkConfigurationsOptions(url + "/device/get_configuration", url + "/cdn",
                    url + "/device/update_state_store", url + "/state-cdn", url + "/analytics", url + "/sse"), null, true);
        }
    }

    public static void main(String[] args) throws Exception {
        String url = args[0];
        Flags flags = new Flags();
        Core.register("demo", flags);
        Core.setCustomStringProperty("tier", args[1]);
        // args[2] must be an integer; otherwise Integer.parseInt throws NumberFormatException
        // here, before setup starts.
        Core.setCustomIntegerProperty("age", Integer.parseInt(args[2]));

        Options options = new Options(url,
                (FetcherResults r) -> System.out.println("fetched: " + r.getFetcherStatus() + " signed " + r.getCreationDate()
                        + " changed " + r.hasChanges() + " error " + r.getErrorDetails()),
                (ImpressionEvent e) -> System.out.println("impression: " + e.getName() + " = " + e.getValue()));
        // Caching stays on under target/example-cache, state and analytics are both sent, and the
        // last argument turns periodic fetching off.
        Settings settings = new Settings(KEY, "target/example-cache", false, false, false, true);
        // get() waits for setup's result, so the first print below reads the flags only after
        // setup has returned.
        System.out.println("setup: " + Core.setup(settings, options, new DeviceProperties(settings, "1.0.0", "Java"), null, null).get());

        System.out.println("color=" + flags.color.getValue() + " showBanner=" + flags.showBanner.getValue());
        // Waits args[3] seconds, or 20 when it is absent; "5" sleeps 5000 ms. During the wait the
        // fetch and impression callbacks can print.
        Thread.sleep(1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 20));
        System.out.println("color=" + flags.color.getValue() + " showBanner=" + flags.showBanner.getValue());
        Core.shutdown();
    }
}
