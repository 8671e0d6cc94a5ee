/*
 * Runs either one network fetch on the calling thread or one load from the loader. Each outcome
 * becomes exactly one handler callback, except a load that finds nothing. Only successful network
 * bodies are saved. lastData links the two paths: after a cache load, a fetch with the same data
 * reports no change.
 */
package io.rollout.configuration;

import io.rollout.client.FetcherError;
import io.rollout.client.FetcherStatus;
import io.rollout.configuration.ConfigurationFactory.ConfigurationException;
import io.rollout.networking.URLInfo;
import io.rollout.reporting.ErrorReporter;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches the configuration synchronously and hands each outcome to the caller's Handler. A
 * configuration is "changed" when its data differs from the last one applied.
 */
public class ConfigurationFetcher {

    private final ConfigurationFactory factory;
    private final CachedConfigurationLoader loader;
    private final OkHttpClient client;
    private final ErrorReporter errorReporter;
    /**
     * The data string of the last configuration applied by either path. It is volatile so that a
     * later call on another thread sees the value.
     */
    private volatile String lastData;

    public ConfigurationFetcher(ConfigurationFactory factory, CachedConfigurationLoader loader, OkHttpClient client, ErrorReporter errorReporter) {
        this.factory = factory;
        this.loader = loader;
        this.client = client;
        this.errorReporter = errorReporter;
    }

    public void fetch(URLInfo url, Handler handler) {
        Response response;
        String body;
        try {
            response = client.newCall(url.toRequest()).execute();
            // string() also closes the response.
            body = response.body().string();
        } catch (IOException ex) {
            errorReporter.report("Failed to fetch configuration", ex);
            handler.onError(ex, FetcherError.NetworkError);
            return;
        }

        if (!response.isSuccessful()) {
            // 403/404 from the cache only means the API must be asked; the client falls back.
            if (!url.isFromCache() || (response.code() != 403 && response.code() != 404)) {
                errorReporter.report("Failed to fetch configuration: " + response, null);
            }
            // Every non-2xx status reaches onFailure as NetworkError, whether or not it was
            // reported above.
            handler.onFailure(response, FetcherError.NetworkError);
            return;
        }

        JSONObject json;
        Configuration configuration;
        try {
            json = factory.parse(body);
            // Valid JSON without data is not treated as an error: it goes to
            // onSuccessWithFailureResult, and nothing is saved or compared.
            if (!json.has("data")) {
                handler.onSuccessWithFailureResult(response);
                return;
            }
            configuration = factory.create(json);
        } catch (ConfigurationException ex) {
            fail(ex, handler);
            return;
        }

        String data = json.getString("data");
        // If the data last applied was "A", a fetch returning "A" gives changed false and one
        // returning "B" gives true. A first fetch with no earlier load compares against null, so
        // it reports true.
        boolean changed = !data.equals(lastData);
        lastData = data;
        // The whole body is saved, signature included, and only after create has succeeded.
        loader.save(body);
        handler.onFetched(configuration, changed, FetcherStatus.AppliedFromNetwork);
    }

    public void fetchCacheConfiguration(Handler handler) {
        String stored = loader.load();
        if (stored == null) {
            // When nothing is stored, no callback runs at all, unlike the network path.
            return;
        }

        JSONObject json;
        Configuration configuration;
        try {
            json = factory.parse(stored);
            configuration = factory.create(json);
        } catch (ConfigurationException ex) {
            fail(ex, handler);
            return;
        }

        lastData = json.getString("data");
        // Always reported as changed, with the loader's own status, such as AppliedFromEmbedded.
        handler.onFetched(configuration, true, loader.getStatus());
    }

    private void fail(ConfigurationException ex, Handler handler) {
        // Only signature failures go to the error reporter; every reason still reaches onError.
        if (ex.getReason() == FetcherError.SignatureVerificationError) {
            errorReporter.report(ex.getMessage(), ex);
        }
        handler.onError(ex, ex.getReason());
    }

    public interface Handler {
        void onFetched(Configuration configuration, boolean changed, FetcherStatus status);

        void onError(Throwable error, FetcherError reason);

        void onSuccessWithFailureResult(Response response);

        void onFailure(Response response, FetcherError reason);
    }
}
