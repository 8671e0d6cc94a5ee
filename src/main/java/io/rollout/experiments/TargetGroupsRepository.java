/*
 * Lookup of target groups by id, replaced whole on each new set.
 */
package io.rollout.experiments;

import io.rollout.models.TargetGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetGroupsRepository {
    private volatile Map<String, TargetGroup> targetGroups = new HashMap<>();

    public void setTargetGroups(List<TargetGroup> newTargetGroups) {
        Map<String, TargetGroup> map = new HashMap<>();
        for (TargetGroup targetGroup : newTargetGroups) {
            map.put(targetGroup.getId(), targetGroup);
        }
        // Building a fresh map and then swapping the volatile reference means readers see either
        // the old set or the new one, never a half-filled map. When ids repeat, the last one wins.
        targetGroups = map;
    }

    public TargetGroup getTargetGroup(String id) {
        return targetGroups.get(id);
    }
}
