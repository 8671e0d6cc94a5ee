/*
 * Handle to one persisted text value, read and replaced whole.
 */
package io.rollout.io;

public interface StorageEntry {
    /**
     * @return the stored text, or null when nothing is stored
     */
    String read();

    void write(String value);
}
