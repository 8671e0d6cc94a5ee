/*
 * Loader whose load always returns null and which discards saves, so fetchCacheConfiguration never
 * calls its handler.
 */
package io.rollout.configuration;

import io.rollout.client.FetcherStatus;

/**
 * Used when caching is disabled: nothing is stored or loaded.
 */
public class DisabledCacheConfiguration implements CachedConfigurationLoader {
    @Override
    public String load() {
        return null;
    }

    @Override
    public void save(String json) {
    }

    @Override
    public FetcherStatus getStatus() {
        return FetcherStatus.AppliedFromLocalStorage;
    }
}
