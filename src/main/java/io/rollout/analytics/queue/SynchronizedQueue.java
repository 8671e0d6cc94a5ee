/*
 * Thread-safe hand-off buffer: producers add serialized events one at a time, and a consumer takes
 * the whole batch at once.
 */
package io.rollout.analytics.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds events of type T in their serialized form until they are taken all at once.
 */
public class SynchronizedQueue<T> {

    private List<byte[]> items = new ArrayList<>();

    public synchronized void add(byte[] serializedEvent) {
        items.add(serializedEvent);
    }

    public synchronized List<byte[]> takeAll() {
        List<byte[]> taken = items;
        // The list is replaced rather than cleared, so the caller owns the returned batch and can
        // read it without holding the lock.
        items = new ArrayList<>();
        return taken;
    }
}
