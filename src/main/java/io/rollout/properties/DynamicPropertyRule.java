/*
 * Lets callers supply fallback property values; the default reads the name straight from the
 * evaluation context.
 */
package io.rollout.properties;

import io.rollout.context.Context;

/**
 * Answers property names that no custom property holds.
 */
public interface DynamicPropertyRule {
    DynamicPropertyRule DEFAULT = new DynamicPropertyRule() {
        @Override
        public Object invoke(String propName, Context context) {
            // A null context gives null instead of failing.
            return context != null ? context.get(propName) : null;
        }
    };

    Object invoke(String propName, Context context);
}
