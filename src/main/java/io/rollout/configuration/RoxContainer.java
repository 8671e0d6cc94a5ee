package io.rollout.configuration;

/**
 * Marks a class whose RoxStringBase fields are flags to register.
 */
public interface RoxContainer {
}
