/*
 * Sends one error report per call as an asynchronous HTTP request on the shared OkHttp client.
 * Each report carries the message, the throwable's class and message when one is given, and the
 * app key, buid, platform and library version. These are read from the settings and device
 * properties at the moment of the call.
 */
package io.rollout.reporting;

import io.rollout.client.Settings;
import io.rollout.configuration.BUID;
import io.rollout.logging.Logging;
import io.rollout.networking.URLInfo;
import io.rollout.reporting.DeviceProperties.PropertyType;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts SDK errors to the error-reporting service in the background. Its own failures are only
 * logged.
 */
public class ErrorReporter {

    private static final String DEFAULT_URL = "https://notify.bugsnag.com";

    private final OkHttpClient client;
    private final DeviceProperties deviceProperties;
    private final BUID buid;
    private final Settings settings;

    public ErrorReporter(OkHttpClient client, DeviceProperties deviceProperties, BUID buid, Settings settings) {
        this.client = client;
        this.deviceProperties = deviceProperties;
        this.buid = buid;
        this.settings = settings;
    }

    public void report(String message, Throwable throwable) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("message", message);
            // Without a throwable, the exception entry is left out entirely.
            if (throwable != null) {
                params.put("exception", new JSONObject()
                        .put("class", throwable.getClass().getName())
                        .put("message", throwable.getMessage()));
            }
            params.put(PropertyType.APP_KEY.toString(), settings.getRoxKey());
            params.put(PropertyType.BUID.toString(), buid.getValue());
            params.put(PropertyType.PLATFORM.toString(), deviceProperties.getAllProperties().get(PropertyType.PLATFORM.toString()));
            params.put(PropertyType.LIB.toString(), deviceProperties.getLibVersion());

            // Read on every call, so a system property set later, as the tests do, redirects
            // reports without rebuilding the reporter.
            URL url = new URL(System.getProperty("rox.errors.url", DEFAULT_URL));
            // enqueue returns at once; the outcome arrives later on an OkHttp thread through the
            // callback.
            client.newCall(URLInfo.fromApi(url, "", params).toRequest()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException ex) {
                    Logging.getLogger().warn("Failed to report error", ex);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        Logging.getLogger().warn("Failed to report error: " + response);
                    }
                    // Closing releases the connection back to the client, and it is done for
                    // successful and failed responses alike.
                    response.close();
                }
            });
        } catch (Exception ex) {
            // Covers failures while building the request, such as a malformed URL in the property,
            // so report never throws to its caller.
            Logging.getLogger().warn("Failed to report error", ex);
        }
    }
}
