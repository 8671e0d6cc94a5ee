/*
 * Supplies a custom property's value computed from the context of the current evaluation.
 */
package io.rollout.properties;

import io.rollout.context.Context;

public interface CustomPropertyGeneratorWithContext<T> extends BaseCustomPropertyGenerator<T> {
    T generateProperty(Context context);
}
