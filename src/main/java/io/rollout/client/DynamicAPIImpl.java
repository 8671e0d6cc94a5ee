/*
 * Both methods follow one path: look the name up in the repository, create and store a flag on a
 * miss, then evaluate it with the given context. isEnabled then maps the string result to a
 * boolean.
 */
package io.rollout.client;

import io.rollout.context.Context;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxStringBase;

/**
 * Evaluates flags by name. A name not yet in the repository gets a flag from the provider, added
 * under that name so that experiments reach it.
 */
public class DynamicAPIImpl implements DynamicAPI {
    private final FeatureFlagsRepository featureFlagsRepository;
    private final EntitiesProvider entitiesProvider;

    public DynamicAPIImpl(FeatureFlagsRepository featureFlagsRepository, EntitiesProvider entitiesProvider) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.entitiesProvider = entitiesProvider;
    }

    @Override
    public boolean isEnabled(String name, boolean defaultValue, Context context) {
        RoxStringBase flag = featureFlagsRepository.getFeatureFlagByName(name);
        if (flag == null) {
            // Only the first call for a name uses its default. isEnabled("x", true) followed by
            // isEnabled("x", false) evaluates the same flag, created with true.
            flag = entitiesProvider.createFlag(defaultValue);
            featureFlagsRepository.addFeatureFlag(flag, name);
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
        // null included, gives false.
        return Boolean.parseBoolean(flag.getValue(context));
    }

    @Override
    public String getValue(String name, String defaultValue, String[] options, Context context) {
        RoxStringBase flag = featureFlagsRepository.getFeatureFlagByName(name);
        if (flag == null) {
            flag = entitiesProvider.createVariant(defaultValue, options);
            featureFlagsRepository.addFeatureFlag(flag, name);
        }
        return flag.getValue(context);
    }
}
