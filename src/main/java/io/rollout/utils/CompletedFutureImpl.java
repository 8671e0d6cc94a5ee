/*
 * Wraps an already known value in a Future, so code that expects an asynchronous result can get it
 * without waiting; nothing can be cancelled, and both get methods return at once.
 */
package io.rollout.utils;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is done from the start.
 */
public class CompletedFutureImpl<T> implements Future<T> {
    private final T value;

    public CompletedFutureImpl(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    /**
     * The timeout is ignored because no wait ever happens.
     */
    @Override
    public T get(long timeout, TimeUnit unit) {
        return value;
    }
}
