/*
 * Implemented by the stored cache, the embedded configuration and the disabled variant;
 * ConfigurationFetcher loads and saves through it.
 */
package io.rollout.configuration;

import io.rollout.client.FetcherStatus;

/**
 * Where a configuration is kept between runs, and the status it is applied with.
 */
public interface CachedConfigurationLoader {
    /**
     * @return the stored configuration JSON, or null when there is none
     */
    String load();

    void save(String json);

    FetcherStatus getStatus();
}
