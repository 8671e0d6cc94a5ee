/*
 * Bundles experiments, target groups and remote configuration entries into one value. The
 * constructor stores the given lists as passed and each getter returns that same reference, so
 * changes made through either side are shared.
 */
package io.rollout.models;

import io.rollout.remoteconfiguration.RemoteConfigurationBase;

import java.util.List;

public class Metadata {
    private List<Experiment> experiments;
    private List<TargetGroup> targetGroups;
    private List<RemoteConfigurationBase> remoteVariables;

    public Metadata(List<Experiment> experiments, List<TargetGroup> targetGroups, List<RemoteConfigurationBase> remoteVariables) {
        this.experiments = experiments;
        this.targetGroups = targetGroups;
        this.remoteVariables = remoteVariables;
    }

    public List<Experiment> getExperiments() { return experiments; }

    public List<TargetGroup> getTargetGroups() { return targetGroups; }

    public List<RemoteConfigurationBase> getRemoteVariables() { return remoteVariables; }
}
