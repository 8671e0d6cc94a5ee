/*
 * Keeps the current experiment list and gives each flag its matching experiment. Flags already
 * registered are set when setForExperiments runs, and later ones through the flag-added event
 * subscribed to at construction. getExperimentValue runs the same lookup on demand and evaluates
 * the condition, for callers such as InternalFlags and the flagValue operator.
 */
package io.rollout.flags;

import io.rollout.client.ImpressionNotifier;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives every flag the experiment that lists its name under the current configuration. Flags
 * added later are set up as they arrive.
 */
public class FeatureFlagsSetter {
    private final FeatureFlagsRepository featureFlagsRepository;
    private final Parser parser;
    private final ImpressionNotifier impressionNotifier;
    private volatile List<ExperimentModel> experiments = new ArrayList<>();

    public FeatureFlagsSetter(FeatureFlagsRepository featureFlagsRepository, Parser parser, Pubsub<RoxStringBase> variantsPubsub, ImpressionNotifier impressionNotifier) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.parser = parser;
        this.impressionNotifier = impressionNotifier;
        // The setter must be built with the same pubsub the repository publishes on, or newly
        // added flags never receive an experiment.
        variantsPubsub.addListener(FeatureFlagsRepository.FLAG_ADDED_EVENT, new Pubsub.Listener<RoxStringBase>() {
            @Override
            public void onEventReceived(String event, RoxStringBase flag) {
                setFlag(flag);
            }
        });
    }

    public void setForExperiments(List<ExperimentModel> experiments) {
        // The list is swapped before the loop, so a flag added concurrently through the event
        // already sees the new experiments.
        this.experiments = experiments;
        for (RoxStringBase flag : featureFlagsRepository.getAllFlags().values()) {
            setFlag(flag);
        }
    }

    /**
     * The value that the current experiments give the flag name, null when none lists it.
     */
    public String getExperimentValue(String flagName, Context context) {
        ExperimentModel experiment = experimentFor(flagName);
        // Unlike RoxStringBase.getValue, the context is used as given, with no global context
        // merged in, and it may be null.
        return experiment != null ? parser.evaluateExpression(experiment.getCondition(), context).stringValue() : null;
    }

    private void setFlag(RoxStringBase flag) {
        flag.setForEvaluation(parser, experimentFor(flag.getName()), impressionNotifier);
    }

    private ExperimentModel experimentFor(String flagName) {
        // The first experiment that lists the name wins, so list order decides when two
        // experiments share a flag.
        for (ExperimentModel experiment : experiments) {
            if (experiment.getFlags().contains(flagName)) {
                return experiment;
            }
        }
        return null;
    }
}
