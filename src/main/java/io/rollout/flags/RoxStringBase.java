/*
 * Each read evaluates the flag's experiment condition against the caller's context layered over
 * Core's global context. It falls back to the default when there is no experiment or the result is
 * null. Every read reports an impression. The evaluation fields are volatile and are replaced
 * together by setForEvaluation whenever experiments change.
 */
package io.rollout.flags;

import io.rollout.client.Core;
import io.rollout.client.ImpressionNotifier;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.models.Experiment;
import io.rollout.roxx.Parser;

/**
 * A flag with a string value. FeatureFlagsSetter gives it the parser, its experiment (or none)
 * and the impression notifier; until then it gives its default value.
 */
public class RoxStringBase {
    private final String defaultValue;
    private final String[] options;
    private volatile String name;
    private volatile Parser parser;
    private volatile ExperimentModel experiment;
    private volatile ImpressionNotifier impressionNotifier;

    public RoxStringBase(String defaultValue, String[] options) {
        this.defaultValue = defaultValue;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    /**
     * Package-private because the repository names the flag when it is added. A flag that is never
     * added keeps a null name.
     */
    void setName(String name) {
        this.name = name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String[] getOptions() {
        return options;
    }

    void setForEvaluation(Parser parser, ExperimentModel experiment, ImpressionNotifier impressionNotifier) {
        this.parser = parser;
        this.experiment = experiment;
        this.impressionNotifier = impressionNotifier;
    }

    public String getValue() {
        return getValue(null);
    }

    public String getValue(Context context) {
        // Fields are copied to locals once, so the null check and the evaluation use the same
        // parser and experiment even if setForEvaluation runs meanwhile.
        Parser currentParser = parser;
        ExperimentModel currentExperiment = experiment;
        String value = null;
        if (currentParser != null && currentExperiment != null) {
            value = currentParser.evaluateExpression(currentExperiment.getCondition(), new MergedContext(Core.getContext(), context)).stringValue();
        }
        if (value == null) {
            value = defaultValue;
        }

        ImpressionNotifier notifier = impressionNotifier;
        // An impression is sent even when the default was used, with null experiment arguments in
        // that case.
        if (notifier != null) {
            notifier.onImpression(new ImpressionEvent(name, value, context),
                    currentExperiment != null ? new Experiment(currentExperiment) : null, currentExperiment);
        }
        return value;
    }
}
