/*
 * Synchronous event bus. Listeners are kept per event name in the order they were added, and
 * publish calls each one on the publishing thread. A listener that throws stops delivery to the
 * listeners after it, and the exception reaches the publisher.
 */
package io.rollout.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Pubsub<T> {
    private final Map<String, List<Listener<T>>> listeners = new ConcurrentHashMap<>();

    public void addListener(String event, Listener<T> listener) {
        List<Listener<T>> eventListeners = listeners.get(event);
        if (eventListeners == null) {
            // Calling putIfAbsent and then reading the list back makes two threads that add the
            // first listener for an event share one list.
            listeners.putIfAbsent(event, new CopyOnWriteArrayList<Listener<T>>());
            eventListeners = listeners.get(event);
        }
        eventListeners.add(listener);
    }

    public void publish(String event, T object) {
        List<Listener<T>> eventListeners = listeners.get(event);
        if (eventListeners != null) {
            // CopyOnWriteArrayList iterates a snapshot, so a listener added during publish only
            // receives later events.
            for (Listener<T> listener : eventListeners) {
                listener.onEventReceived(event, object);
            }
        }
    }

    public interface Listener<T> {
        void onEventReceived(String event, T object);
    }
}
