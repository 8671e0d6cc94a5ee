/*
 * Parsed configuration as ConfigurationFactory builds it. It keeps the experiment and target group
 * lists by reference, exactly as passed in.
 */
package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.models.TargetGroup;

import java.util.Date;
import java.util.List;

public class Configuration {
    private final List<ExperimentModel> experiments;
    private final List<TargetGroup> targetGroups;
    /**
     * Null when the outer configuration JSON had no signedDate field.
     */
    private final Date signedDate;

    public Configuration(List<ExperimentModel> experiments, List<TargetGroup> targetGroups, Date signedDate) {
        this.experiments = experiments;
        this.targetGroups = targetGroups;
        this.signedDate = signedDate;
    }

    public List<ExperimentModel> getExperiments() {
        return experiments;
    }

    public List<TargetGroup> getTargetGroups() {
        return targetGroups;
    }

    public Date getSignedDate() {
        return signedDate;
    }
}
