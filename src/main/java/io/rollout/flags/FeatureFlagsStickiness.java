/*
 * Keeps a saved map from flag name to a frozen value, so a flag can keep returning the same value
 * across runs. The constructor loads the map from the archive under the name "stickiness", and
 * each change writes the whole map back through toMap and fromMap. The constructor also signs up
 * for flag-freeze events. On each event it peeks the flag's current value and stores it, unless a
 * sticky experiment already holds a stored value for that flag.
 */
package io.rollout.flags;

import io.rollout.client.RoxClient;
import io.rollout.configuration.Configuration;
import io.rollout.events.Pubsub;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.FeatureFlagModel;
import io.rollout.io.ObjectsArchive;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that is saving a map of sticky flags
 */
public class FeatureFlagsStickiness implements ObjectsArchive.ObjectMapper<Map<String, String>>, Pubsub.Listener {

    private RoxClient roxClient;
    private ObjectsArchive objectsArchive;
    private Map<String, String> stickyFlags;
    private final String fileName = "stickiness";

    public FeatureFlagsStickiness(RoxClient roxClient, ObjectsArchive objectsArchive) {
        this.roxClient = roxClient;
        this.objectsArchive = objectsArchive;
        // A null result, such as when nothing has been archived yet, falls back to an empty map,
        // so later lookups and puts never meet null.
        Map<String, String> map = this.objectsArchive.unarchiveObject(this, fileName);
        if (map == null) {
            map = new HashMap<>();
        }
        this.stickyFlags = map;
        Pubsub.getInstance().addListener("io.rollout.flags.flagFreezedEvent", this);
    }

    /**
     * Overwrites any earlier value for the same name and saves at once, so each call writes the
     * full map to the archive.
     */
    public void addStickyFlag(String flagName, String flagValue) {
        stickyFlags.put(flagName, flagValue);
        objectsArchive.archiveObject(stickyFlags, this, fileName);
    }

    public boolean isFlagSticky(String name) {
        return stickyFlags.containsKey(name);
    }

    public String stickyValueForFlagWithName(String name) {
        return stickyFlags.get(name);
    }

    /**
     * Swaps in a fresh map rather than emptying the old one, then saves the empty map so the
     * cleared state persists.
     */
    public void clearStickiness() {
        stickyFlags = new HashMap<>();
        objectsArchive.archiveObject(stickyFlags, this, fileName);
    }

    // MARK: - ObjectMapper

    @Override
    public Map<String, Object> toMap(Map<String, String> object) {
        // Saves the live stickyFlags field, not the object argument, wrapped under the key
        // "values".
        Map<String, Object> map = new HashMap<>();
        map.put("values", stickyFlags);
        return map;
    }

    @Override
    public Map<String, String> fromMap(Map<String, Object> map) {
        // Unchecked cast of whatever sits under "values". A missing key gives null, which the
        // constructor turns into an empty map.
        Map<String, String> values = (Map<String, String>) map.get("values");
        return values;
    }

    // MARK: - Flag freeze listener

    @Override
    public void onEventReceived(String type, Object object) {
        if (object == null || !(object instanceof RoxFlag)) {
            return;
        }
        RoxFlag flag = (RoxFlag) object;

        if (roxClient.configuration() != null) {
            Configuration configuration = roxClient.configuration();
            if (configuration != null && configuration.getExperiments() != null) {
                for (ExperimentModel experimentModel : configuration.getExperiments()) {
                    for (FeatureFlagModel flagModel : experimentModel.getFeatureFlags()) {
                        // Returns early only when all three hold: a flag model with this name, its
                        // experiment marked sticky, and a value already stored. In every other
                        // case the peeked value replaces any earlier one.
                        if (flagModel.getName().equals(flag.getName())
                                && experimentModel.isSticky()
                                && isFlagSticky(flag.getName())) {
                            return; // sticky value already stored
                        }
                    }
                }
            }
        }

        RoxFlagInternal roxFlagInternal = new RoxFlagInternal(flag);
        // The value read here is the one saved as the flag's frozen value.
        String value = roxFlagInternal.peek();
        addStickyFlag(flag.name, value);
    }
}
