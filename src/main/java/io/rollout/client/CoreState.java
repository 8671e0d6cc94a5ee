/*
 * Lifecycle states of the core; this enum holds only the names.
 */
package io.rollout.client;

public enum CoreState {
    Initial,
    SettingUp,
    Set,
    ShuttingDown,
    Corrupted
}
