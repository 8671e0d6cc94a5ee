/*
 * Reads SDK switches through FeatureFlagsSetter with no context, so only experiment conditions
 * that need no caller values can decide them. setFeatureFlagsSetter must be called before
 * isEnabled or getNumber, because both read the setter directly.
 */
package io.rollout.flags;

import io.rollout.client.Settings;

import java.math.BigDecimal;

/**
 * Switches of the SDK itself, turned on by experiments of the configuration that list their flag
 * names.
 */
public class InternalFlags {
    private volatile FeatureFlagsSetter featureFlagsSetter;

    public InternalFlags(Settings settings) {
    }

    public void setFeatureFlagsSetter(FeatureFlagsSetter featureFlagsSetter) {
        this.featureFlagsSetter = featureFlagsSetter;
    }

    public boolean isEnabled(InternalFlagNames flag) {
        // Only the exact text "true" turns a switch on. A missing value or "TRUE" reads as off.
        return "true".equals(featureFlagsSetter.getExperimentValue(flag.getFlagName(), null));
    }

    /**
     * The value as a number, 0 when absent or not numeric.
     */
    public long getNumber(InternalFlagNames flag) {
        String value = featureFlagsSetter.getExperimentValue(flag.getFlagName(), null);
        try {
            // BigDecimal accepts decimals and exponents, and longValue drops the fraction: "2.7"
            // gives 2 and "1e3" gives 1000.
            return value != null ? new BigDecimal(value).longValue() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public enum InternalFlagNames {
        THROTTLE_IN_SECONDS("rox.internal.throttleInSeconds"),
        THROTTLE_IN_PUSH("rox.internal.throttleInPush"),
        PUSH_UPDATES("rox.internal.pushUpdates"),
        ANALYTICS("rox.internal.analytics");

        private final String flagName;

        InternalFlagNames(String flagName) {
            this.flagName = flagName;
        }

        public String getFlagName() {
            return flagName;
        }
    }
}
