/*
 * Layers a per-call context over a shared one, one key at a time.
 */
package io.rollout.context;

/**
 * The local value when it is not null, else the global one. Either context may be null.
 */
public class MergedContext implements Context {
    private final Context globalContext;
    private final Context localContext;

    public MergedContext(Context globalContext, Context localContext) {
        this.globalContext = globalContext;
        this.localContext = localContext;
    }

    @Override
    public Object get(String key) {
        Object value = localContext != null ? localContext.get(key) : null;
        // A null from the local side falls through, so a local context cannot hide a global value
        // with null. For example, an empty local context and a global one holding tier=gold give
        // gold.
        if (value == null && globalContext != null) {
            value = globalContext.get(key);
        }
        return value;
    }
}
