/*
 * Supplies a custom property's value each time it is asked, without any context.
 */
package io.rollout.properties;

public interface CustomPropertyGenerator<T> extends BaseCustomPropertyGenerator<T> {
    T generateProperty();
}
