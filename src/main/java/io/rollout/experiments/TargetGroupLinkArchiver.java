/*
 * Optional caller hook that marks a device as already belonging to a target group.
 */
package io.rollout.experiments;

/**
 * Handed in by the caller: whether this device has been linked to a target group.
 */
public interface TargetGroupLinkArchiver {
    boolean isLinkedToTargetGroup(String targetGroupId);
}
