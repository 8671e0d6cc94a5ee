/*
 * Supplies new flags for names the dynamic API has not seen, either boolean or with listed
 * options.
 */
package io.rollout.client;

import io.rollout.flags.RoxStringBase;

/**
 * Handed in by the caller: makes the flags that the dynamic API evaluates.
 */
public interface EntitiesProvider {
    RoxStringBase createFlag(boolean defaultValue);

    RoxStringBase createVariant(String defaultValue, String[] options);
}
