/*
 * Immutable value that holds four strings: analytics version, rollout key, SDK version and
 * platform. The constructor is private and is called only from build, which checks each field for
 * null first, so every instance has all four fields set. equals and hashCode both cover exactly
 * these four fields and stay consistent with each other. The builder can start from an existing
 * instance through like and then override single values.
 */
package io.rollout.analytics;

import java.util.Objects;

public class AnalyticsReportBase {

    private final String analyticsVersion;
    private final String rolloutKey;
    private final String sdkVersion;
    private final String platform;


    private AnalyticsReportBase(String analyticsVersion, String rolloutKey, String sdkVersion, String platform) {
        this.rolloutKey = rolloutKey;
        this.sdkVersion = sdkVersion;
        this.platform = platform;
        this.analyticsVersion = analyticsVersion;
    }

    public String getAnalyticsVersion() {
        return analyticsVersion;
    }

    public String getRolloutKey() {
        return rolloutKey;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Compares getClass rather than using instanceof, so a subclass instance never equals an
     * AnalyticsReportBase even when all four fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnalyticsReportBase that = (AnalyticsReportBase) o;

        if (rolloutKey != null ? !rolloutKey.equals(that.rolloutKey) : that.rolloutKey != null) return false;
        if (analyticsVersion != null ? !analyticsVersion.equals(that.analyticsVersion) : that.analyticsVersion != null)
            return false;
        if (sdkVersion != null ? !sdkVersion.equals(that.sdkVersion) : that.sdkVersion != null) return false;
        return platform != null ? platform.equals(that.platform) : that.platform == null;

    }

    @Override
    public int hashCode() {
        // Combines the fields in the order rolloutKey, analyticsVersion, sdkVersion, platform with
        // multiplier 31, covering the same fields that equals compares.
        int result = rolloutKey != null ? rolloutKey.hashCode() : 0;
        result = 31 * result + (analyticsVersion != null ? analyticsVersion.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        result = 31 * result + (platform != null ? platform.hashCode() : 0);
        return result;
    }

    public static class Builder {
        private String analyticsVersion;
        private String rolloutKey;
        private String sdkVersion;
        private String platform;

        /**
         * Sets the analytics version, the first of the four values that build requires.
         */
        public Builder withVersion(String version) {
            analyticsVersion = version;
            return this;
        }

        public Builder withRolloutKey(String rolloutKey) {
            this.rolloutKey = rolloutKey;
            return this;
        }

        public Builder withSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder withPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        /**
         * Copies all four fields from an existing report. Because the copy overwrites every field,
         * with calls only take effect if they come after like.
         */
        public Builder like(AnalyticsReportBase data) {
            this.platform = data.platform;
            this.sdkVersion = data.sdkVersion;
            this.rolloutKey = data.rolloutKey;
            this.analyticsVersion = data.analyticsVersion;

            return this;
        }

        /**
         * Throws NullPointerException for the first unset field, checked as analytics version,
         * rollout key, platform, then SDK version.
         */
        public AnalyticsReportBase build() {
            Objects.requireNonNull(this.analyticsVersion, "Analytics version shouldn't be null");
            Objects.requireNonNull(this.rolloutKey, "Rollout Key shouldn't be null");
            Objects.requireNonNull(this.platform, "Platform shouldn't be null");
            Objects.requireNonNull(this.sdkVersion, "Sdk version shouldn't be null");

            return new AnalyticsReportBase(analyticsVersion, rolloutKey, sdkVersion, platform);
        }
    }
}
