/*
 * Name-based flag evaluation in which each call supplies its own default and context.
 */
package io.rollout.client;

import io.rollout.context.Context;

public interface DynamicAPI {
    boolean isEnabled(String name, boolean defaultValue, Context context);

    String getValue(String name, String defaultValue, String[] options, Context context);
}
