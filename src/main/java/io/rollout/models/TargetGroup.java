/*
 * Immutable target group: an id that isInTargetGroup looks up and a condition it evaluates.
 */
package io.rollout.models;

public class TargetGroup {
    private final String id;
    private final String condition;

    public TargetGroup(String id, String condition) {
        this.id = id;
        this.condition = condition;
    }

    public String getId() {
        return id;
    }

    public String getCondition() {
        return condition;
    }
}
