/*
 * Copies the name and id out of an ExperimentModel at construction. RoxStringBase builds a fresh
 * one for every impression that has an experiment.
 */
package io.rollout.models;

import io.rollout.flags.models.ExperimentModel;

/**
 * The part of an experiment that is shown to callers.
 */
public class Experiment {
    private final String name;
    private final String identifier;

    public Experiment(ExperimentModel experimentModel) {
        this.name = experimentModel.getName();
        this.identifier = experimentModel.getId();
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
