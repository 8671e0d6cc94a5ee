/*
 * Registry of flags by name. Adding a flag names it and announces it on FLAG_ADDED_EVENT so
 * listeners can set it up.
 */
package io.rollout.flags;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public interface FeatureFlagsRepository {
    /**
     * Published with the flag each time one is added.
     */
    String FLAG_ADDED_EVENT = "flagAdded";

    void addFeatureFlag(RoxStringBase flag, String name);

    RoxStringBase getFeatureFlagByName(String name);

    ConcurrentHashMap<String, RoxStringBase> getAllFlags();

    Collection<RoxStringBase> getFlagsForNamespace(String namespace);
}
