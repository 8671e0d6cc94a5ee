/*
 * Immutable record built on each RoxStringBase.getValue call. The context is the one the caller
 * passed, possibly null, not the merged one used for evaluation.
 */
package io.rollout.flags;

import io.rollout.context.Context;

/**
 * One read of a flag: its name, the value given and the context it was read with.
 */
public class ImpressionEvent {
    private final String name;
    private final String value;
    private final Context context;

    public ImpressionEvent(String name, String value, Context context) {
        this.name = name;
        this.value = value;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Context getContext() {
        return context;
    }
}
