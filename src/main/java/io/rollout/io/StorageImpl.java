/*
 * Stores the configuration in a file named configuration in the factory's directory, with a new
 * handle per call.
 */
package io.rollout.io;

public class StorageImpl implements Storage {
    private final FileStorageEntryFactory entryFactory;

    public StorageImpl(FileStorageEntryFactory entryFactory) {
        this.entryFactory = entryFactory;
    }

    @Override
    public StorageEntry getConfigurationStorage() {
        return entryFactory.createEntry("configuration");
    }
}
