/*
 * Maps each entry name to a file under one directory and returns a handle. The handle's read and
 * write touch the file on every call and log I/O errors instead of throwing them.
 */
package io.rollout.io;

import io.rollout.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One file per entry in the given directory, which is created on the first write.
 */
public class FileStorageEntryFactory {
    private final String directory;

    public FileStorageEntryFactory(String directory) {
        this.directory = directory;
    }

    public StorageEntry createEntry(String name) {
        final File file = new File(directory, name);
        return new StorageEntry() {
            @Override
            public String read() {
                try {
                    // A missing file and a failed read both give null, so callers cannot tell them
                    // apart.
                    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
                } catch (IOException e) {
                    Logging.getLogger().warn("Failed to read " + file, e);
                    return null;
                }
            }

            @Override
            public void write(String value) {
                try {
                    File parent = file.getAbsoluteFile().getParentFile();
                    if (parent != null) {
                        // Creates the directory chain on the first write; when it already exists,
                        // this does nothing.
                        parent.mkdirs();
                    }
                    // Replaces the whole file each time. The value must not be null.
                    Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Logging.getLogger().warn("Failed to write " + file, e);
                }
            }
        };
    }
}
