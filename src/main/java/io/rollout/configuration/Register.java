/*
 * Registers flag containers by reflection into the shared repository. Each namespace can be used
 * only once, and only non-null fields typed RoxStringBase or a subclass become flags.
 */
package io.rollout.configuration;

import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxStringBase;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds the flags of registered containers to the repository, named "namespace.field".
 */
public class Register {
    private final FeatureFlagsRepository featureFlagsRepository;
    private final Set<String> namespaces = new HashSet<>();

    public Register(FeatureFlagsRepository featureFlagsRepository) {
        this.featureFlagsRepository = featureFlagsRepository;
    }

    public synchronized void handleContainer(String namespace, RoxContainer container) {
        // The namespace is claimed before any field is read, so even a container with no flags
        // uses it up; a repeat throws before anything is added.
        if (!namespaces.add(namespace)) {
            throw new IllegalArgumentException("A container with the namespace '" + namespace + "' was already registered");
        }
        // getDeclaredFields skips inherited fields, so flags declared in a superclass of the
        // container are not registered.
        for (Field field : container.getClass().getDeclaredFields()) {
            if (RoxStringBase.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    RoxStringBase flag = (RoxStringBase) field.get(container);
                    if (flag != null) {
                        // An empty namespace gives the bare field name, "color"; the namespace
                        // "demo" gives "demo.color".
                        featureFlagsRepository.addFeatureFlag(flag, namespace.isEmpty() ? field.getName() : namespace + "." + field.getName());
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public synchronized void clearAllContainers() {
        // Only forgets namespaces so they can be registered again; flags already added stay in the
        // repository.
        namespaces.clear();
    }
}
