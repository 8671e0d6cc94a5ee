package io.rollout.remoteconfiguration.types;

import io.rollout.remoteconfiguration.RoxRemoteConfiguration;

/**
 * String remote value that hands its default to the base class as STRING.
 */
public class RoxConfigurationString extends RoxRemoteConfiguration<String>{

    public RoxConfigurationString(String defaultValue){
        super(defaultValue, Type.STRING);
    }
}
