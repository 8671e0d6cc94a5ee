/*
 * Holds SDK options built through the nested builder: a verbosity level and a sync completion
 * handler. Setting the verbosity also changes the level on the shared RoxLogger. So building
 * options or calling setVerboseLevel changes logging for every user of that logger, not just this
 * instance.
 */
package io.rollout.client;

import io.rollout.logging.RoxLogger;

import java.util.logging.Level;

/**
 * Configuration options for the SDK, created through {@link RoxOptions.Builder}.
 */
public class RoxOptions {
    public enum VerboseLevel {
        VERBOSE_LEVEL_SILENT,
        VERBOSE_LEVEL_DEBUG
    }

    private boolean disabled;

    private VerboseLevel verboseLevel;
    private final SyncCompletionHandler syncCompletionHandler;

    /**
     * Goes through setVerboseLevel instead of assigning the field, so the logger level is applied
     * as soon as options are built.
     */
    private RoxOptions(VerboseLevel verboseLevel, SyncCompletionHandler syncCompletionHandler) {
        this.syncCompletionHandler = syncCompletionHandler;
        this.setVerboseLevel(verboseLevel);
    }

    public VerboseLevel getVerboseLevel() {
        return verboseLevel;
    }

    public SyncCompletionHandler getSyncCompletionHandler() {
        return syncCompletionHandler;
    }

    /**
     * Any value other than VERBOSE_LEVEL_DEBUG, including null when withVerboseLevel was never
     * called, logs only SEVERE messages, while DEBUG turns on every level.
     */
    public void setVerboseLevel(VerboseLevel verboseLevel) {
        this.verboseLevel = verboseLevel;
        if (getVerboseLevel() == VerboseLevel.VERBOSE_LEVEL_DEBUG) {
            RoxLogger.getLogger().setLevel(Level.ALL);
        } else {
            RoxLogger.getLogger().setLevel(Level.SEVERE);
        }
    }

    public static class Builder {
        private VerboseLevel verboseLevel;
        private SyncCompletionHandler syncCompletionHandler;

        public Builder withVerboseLevel(VerboseLevel verboseLevel) {
            this.verboseLevel = verboseLevel;
            return this;
        }

        public Builder withSyncCompletionHandler(SyncCompletionHandler syncCompletionHandler) {
            this.syncCompletionHandler = syncCompletionHandler;
            return this;
        }

        /**
         * Each call makes new options from the builder's current fields and applies the logger
         * level again; fields never set are passed as null.
         */
        public RoxOptions build() {
            return new RoxOptions(
                    verboseLevel,
                    syncCompletionHandler
            );
        }
    }


}
