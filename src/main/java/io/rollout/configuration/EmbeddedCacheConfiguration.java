/*
 * Serves the fixed JSON string given at construction. ConfigurationComparator prefers it over the
 * stored cache when its signedDate is later.
 */
package io.rollout.configuration;

import io.rollout.client.FetcherStatus;

/**
 * A configuration shipped with the application. Fetched configurations are not saved into it.
 */
public class EmbeddedCacheConfiguration implements CachedConfigurationLoader {
    private final String json;

    public EmbeddedCacheConfiguration(String json) {
        this.json = json;
    }

    @Override
    public String load() {
        return json;
    }

    @Override
    public void save(String json) {
    }

    @Override
    public FetcherStatus getStatus() {
        // This status marks a configuration applied from this loader in FetcherResults.
        return FetcherStatus.AppliedFromEmbedded;
    }
}
