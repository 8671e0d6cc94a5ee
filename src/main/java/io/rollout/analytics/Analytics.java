/*
 * Queues analytics events for later sending. report hands each event to an executor, whose task
 * serializes it to bytes with the JSON serializer and appends the bytes to the shared queue, so
 * that work happens in the task rather than inside report. A failure in serializing or queueing is
 * logged, and the event is dropped. build needs all five collaborators, and close shuts down the
 * dispatcher and then the submit executor.
 */
package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.analytics.serialization.AnalyticsEventJsonSerializer;
import io.rollout.logging.Logger;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

public class Analytics implements Closeable {

    private final SynchronizedQueue<AnalyticsEvent> eventsQueue;
    private final ExecutorService submitExecutor;
    private final EventsDispatcher eventsDispatcher;
    private final AnalyticsEventJsonSerializer eventSerializer;
    private final Logger logger;

    /**
     * Private, so instances come only from Builder.build, which has already rejected any null
     * collaborator.
     */
    private Analytics(SynchronizedQueue<AnalyticsEvent> eventsQueue, ExecutorService submitExecutor, EventsDispatcher eventsDispatcher,
                      AnalyticsEventJsonSerializer eventSerializer, Logger logger) {
        this.eventsQueue = eventsQueue;
        this.submitExecutor = submitExecutor;
        this.eventsDispatcher = eventsDispatcher;
        this.eventSerializer = eventSerializer;
        this.logger  = logger;
    }

    /**
     * Returns once the task is submitted, so the event reaches the queue only when the task runs.
     * After close has shut the executor down, the ExecutorService contract lets submit reject new
     * tasks.
     */
    public void report(final AnalyticsEvent event) {
        submitExecutor.submit(new Runnable() {
            public final void run() {
                try {
                    byte[] serialized = eventSerializer.toBytes(event);
                    eventsQueue.add(serialized);
                }
                catch (Exception ex) {
                    logger.error("Failed to save event to queue", ex);
                }
            }
        });
    }

    @Override
    public void close() {
        // Shutting down the executor does not cancel tasks already submitted, so they may still
        // add events to the queue after this returns.
        eventsDispatcher.shutdown();
        submitExecutor.shutdown();
    }

    public static class Builder {

        private SynchronizedQueue<AnalyticsEvent> eventsQueue;
        private ExecutorService submitExecutor;
        private EventsDispatcher eventsDispatcher;
        private AnalyticsEventJsonSerializer eventSerializer;
        private Logger logger;

        public Builder withQueue(SynchronizedQueue<AnalyticsEvent> eventsQueue) {
            this.eventsQueue = eventsQueue;
            return this;
        }

        public Builder withEventSerializer(AnalyticsEventJsonSerializer eventSerializer) {
            this.eventSerializer = eventSerializer;
            return this;
        }

        public Builder withEventSubmitExecutor(ExecutorService submitExecutor) {
            this.submitExecutor = submitExecutor;
            return this;
        }

        public Builder withEventsDispatcher(EventsDispatcher eventsDispatcher) {
            this.eventsDispatcher = eventsDispatcher;
            return this;
        }

        public Builder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Throws NullPointerException naming the first missing collaborator, checked in the order
         * queue, logger, executor, dispatcher, serializer.
         */
        public Analytics build() {
            Objects.requireNonNull(eventsQueue, "Queue can't be null");
            Objects.requireNonNull(logger, "Logger can't be null");
            Objects.requireNonNull(submitExecutor, "Executor can't be null");
            Objects.requireNonNull(eventsDispatcher, "Events dispatcher can't be null");
            Objects.requireNonNull(eventSerializer, "Serializer can't be null");

            return new Analytics(eventsQueue, submitExecutor, eventsDispatcher, eventSerializer, logger);
        }
    }
}
