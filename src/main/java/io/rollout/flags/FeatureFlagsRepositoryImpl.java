/*
 * Holds flags in a concurrent map keyed by name and publishes each addition on the given pubsub. A
 * listener there, such as FeatureFlagsSetter, sets the flag up synchronously before addFeatureFlag
 * returns.
 */
package io.rollout.flags;

import io.rollout.events.Pubsub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureFlagsRepositoryImpl implements FeatureFlagsRepository {
    private final ConcurrentHashMap<String, RoxStringBase> flags = new ConcurrentHashMap<>();
    private final Pubsub<RoxStringBase> variantsPubsub;

    public FeatureFlagsRepositoryImpl(Pubsub<RoxStringBase> variantsPubsub) {
        this.variantsPubsub = variantsPubsub;
    }

    @Override
    public void addFeatureFlag(RoxStringBase flag, String name) {
        // The name is set before publishing because listeners look up the experiment by the flag's
        // name.
        flag.setName(name);
        // A second flag added under the same name replaces the first in the map.
        flags.put(name, flag);
        variantsPubsub.publish(FLAG_ADDED_EVENT, flag);
    }

    @Override
    public RoxStringBase getFeatureFlagByName(String name) {
        return flags.get(name);
    }

    @Override
    public ConcurrentHashMap<String, RoxStringBase> getAllFlags() {
        // Returns the live map, so callers see later additions and can change its contents.
        return flags;
    }

    @Override
    public Collection<RoxStringBase> getFlagsForNamespace(String namespace) {
        List<RoxStringBase> namespaceFlags = new ArrayList<>();
        for (RoxStringBase flag : flags.values()) {
            // the empty namespace holds the names that carry none
            if (namespace.isEmpty() ? flag.getName().indexOf('.') < 0 : flag.getName().startsWith(namespace + ".")) {
                namespaceFlags.add(flag);
            }
        }
        return namespaceFlags;
    }
}
