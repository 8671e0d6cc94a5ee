package io.rollout.properties;

/**
 * Common type of the two generator interfaces.
 */
public interface BaseCustomPropertyGenerator<T> {
}
