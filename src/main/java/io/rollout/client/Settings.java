/*
 * Holds the key, the cache path and the opt-out switches, all fixed at construction. It also holds
 * one mutable environment reference, which ConfigurationFactory, StateSender and AnalyticsFactory
 * read through getRolloutEnvironment.
 */
package io.rollout.client;

/**
 * What the caller decides for the SDK; Core sets the environment it picks.
 */
public class Settings {
    /**
     * Used as the app key: it is compared with a configuration's application field and is the
     * prefix of the BUID cache path.
     */
    private final String roxKey;
    private final String writableCachePath;
    private final boolean cachingDisabled;
    private final boolean doNotSendState;
    private final boolean doNotSendAnalytics;
    private final boolean doNotPerformPeriodicFetch;
    /**
     * Not final, and the constructor leaves it unset. It stays null until setRolloutEnvironment is
     * called, and its readers dereference it, so it must be set first.
     */
    private IEnvironment rolloutEnvironment;

    public Settings(String roxKey, String writableCachePath, boolean cachingDisabled, boolean doNotSendState,
                    boolean doNotSendAnalytics, boolean doNotPerformPeriodicFetch) {
        this.roxKey = roxKey;
        this.writableCachePath = writableCachePath;
        this.cachingDisabled = cachingDisabled;
        this.doNotSendState = doNotSendState;
        this.doNotSendAnalytics = doNotSendAnalytics;
        this.doNotPerformPeriodicFetch = doNotPerformPeriodicFetch;
    }

    public String getRoxKey() {
        return roxKey;
    }

    public String getWritableCachePath() {
        return writableCachePath;
    }

    public boolean isCachingDisabled() {
        return cachingDisabled;
    }

    public boolean shouldNotSendState() {
        return doNotSendState;
    }

    public boolean shouldNotSendAnalytics() {
        return doNotSendAnalytics;
    }

    public boolean shouldNotPerformPeriodicFetch() {
        return doNotPerformPeriodicFetch;
    }

    public IEnvironment getRolloutEnvironment() {
        return rolloutEnvironment;
    }

    public void setRolloutEnvironment(IEnvironment rolloutEnvironment) {
        this.rolloutEnvironment = rolloutEnvironment;
    }
}
