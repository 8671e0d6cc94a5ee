package io.rollout.remoteconfiguration.types;

import io.rollout.remoteconfiguration.RoxRemoteConfiguration;

/**
 * Integer remote value that hands its default to the base class as INT.
 */
public class RoxConfigurationInt extends RoxRemoteConfiguration<Integer>{

    public RoxConfigurationInt(Integer defaultValue) {
        super(defaultValue, Type.INT);
    }
}
