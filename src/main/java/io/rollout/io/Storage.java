/*
 * Source of the persisted entry that holds the configuration.
 */
package io.rollout.io;

public interface Storage {
    StorageEntry getConfigurationStorage();
}
