/*
 * Decides, at each call, which loader ConfigurationFetcher should read. It loads both and compares
 * their outer signedDate values in milliseconds.
 */
package io.rollout.configuration;

import org.json.JSONObject;

/**
 * Picks the stored cache or the embedded configuration, whichever was signed later.
 */
public class ConfigurationComparator {
    private final CacheConfiguration cacheConfiguration;
    private final EmbeddedCacheConfiguration embeddedCacheConfiguration;

    public ConfigurationComparator(CacheConfiguration cacheConfiguration, EmbeddedCacheConfiguration embeddedCacheConfiguration) {
        this.cacheConfiguration = cacheConfiguration;
        this.embeddedCacheConfiguration = embeddedCacheConfiguration;
    }

    public CachedConfigurationLoader getNewer() {
        // With no embedded configuration, or when its date cannot be read, the stored cache is
        // used as is.
        if (embeddedCacheConfiguration == null) {
            return cacheConfiguration;
        }
        Long embeddedDate = signedDate(embeddedCacheConfiguration.load());
        if (embeddedDate == null) {
            return cacheConfiguration;
        }
        Long cacheDate = signedDate(cacheConfiguration.load());
        // The strictly later date wins. Embedded 2000 against cache 1500 picks embedded, equal
        // dates pick the cache, and an unreadable cache date picks embedded.
        return cacheDate == null || embeddedDate > cacheDate ? embeddedCacheConfiguration : cacheConfiguration;
    }

    // Null when the JSON is missing, broken or has no signed date
    private static Long signedDate(String json) {
        try {
            return json == null ? null : new JSONObject(json).getLong("signedDate");
        } catch (Exception e) {
            return null;
        }
    }
}
