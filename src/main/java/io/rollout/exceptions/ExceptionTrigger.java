/*
 * Labels which kind of user callback an error came from.
 */
package io.rollout.exceptions;

/**
 * The kind of user code that threw.
 */
public enum ExceptionTrigger {
    DynamicPropertiesRule,
    ConfigurationFetchedHandler,
    ImpressionHandler,
    CustomPropertyGenerator
}
