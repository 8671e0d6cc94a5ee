/*
 * Uses a StorageEntry as the configuration cache, so loads and saves go straight to that entry.
 */
package io.rollout.configuration;

import io.rollout.client.FetcherStatus;
import io.rollout.io.StorageEntry;

public class CacheConfiguration implements CachedConfigurationLoader {
    private final StorageEntry storageEntry;

    public CacheConfiguration(StorageEntry storageEntry) {
        this.storageEntry = storageEntry;
    }

    @Override
    public String load() {
        return storageEntry.read();
    }

    @Override
    public void save(String json) {
        storageEntry.write(json);
    }

    @Override
    public FetcherStatus getStatus() {
        // A configuration applied from this loader always reports AppliedFromLocalStorage,
        // whatever the entry holds.
        return FetcherStatus.AppliedFromLocalStorage;
    }
}
