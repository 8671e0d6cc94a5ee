/*
 * Key-to-value lookup read while flags and conditions are evaluated. MergedContext treats a null
 * result as absent.
 */
package io.rollout.context;

/**
 * Values that conditions read by name, e.g. through the property operator.
 */
public interface Context {
    Object get(String key);
}
