/*
 * Immutable experiment from the configuration. The parser evaluates its condition text to give
 * flag values, and its list of flag names decides by exact match which flags it drives. The first
 * matching experiment in FeatureFlagsSetter's list wins.
 */
package io.rollout.flags.models;

import java.util.List;

public class ExperimentModel {
    private final String id;
    private final String name;
    private final String condition;
    private final List<String> flags;
    private final String stickinessProperty;

    public ExperimentModel(String id, String name, String condition, List<String> flags, String stickinessProperty) {
        this.id = id;
        this.name = name;
        this.condition = condition;
        this.flags = flags;
        this.stickinessProperty = stickinessProperty;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }

    public List<String> getFlags() {
        return flags;
    }

    public String getStickinessProperty() {
        return stickinessProperty;
    }
}
