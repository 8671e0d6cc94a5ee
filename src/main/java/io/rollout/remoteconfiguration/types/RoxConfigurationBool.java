package io.rollout.remoteconfiguration.types;

import io.rollout.remoteconfiguration.RoxRemoteConfiguration;

/**
 * Boolean remote value that hands its default to the base class as BOOL.
 */
public class RoxConfigurationBool extends RoxRemoteConfiguration<Boolean> {

    public RoxConfigurationBool(Boolean defaultValue) {
        super(defaultValue, Type.BOOL);
    }
}
