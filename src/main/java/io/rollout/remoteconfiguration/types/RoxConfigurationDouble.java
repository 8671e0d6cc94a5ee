package io.rollout.remoteconfiguration.types;

import io.rollout.remoteconfiguration.RoxRemoteConfiguration;

/**
 * Double remote value that hands its default to the base class as DOUBLE.
 */
public class RoxConfigurationDouble extends RoxRemoteConfiguration<Double>{

    public RoxConfigurationDouble(Double defaultValue) {
        super(defaultValue, Type.DOUBLE);
    }
}
