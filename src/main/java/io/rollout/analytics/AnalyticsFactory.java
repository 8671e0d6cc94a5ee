/*
 * Wires up the analytics pipeline. Events are serialized onto one shared queue through a single
 * submit thread, and a dispatcher drains that queue on the given scheduler and posts batches to
 * the environment's analytics URL. The report header is fixed at creation from the settings key
 * and the device properties, so later changes to those never reach it. The dispatcher starts
 * before Analytics is built, and a flush that finds the queue empty just returns.
 */
package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.analytics.serialization.AnalyticsEventJsonSerializer;
import io.rollout.client.Settings;
import io.rollout.logging.Logger;
import io.rollout.networking.HttpClientFactory;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.DeviceProperties.PropertyType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class AnalyticsFactory {

    private static final String ANALYTICS_VERSION = "1.0.0";

    private final Logger logger;
    private final Settings settings;
    private final DeviceProperties deviceProperties;

    public AnalyticsFactory(Logger logger, Settings settings, DeviceProperties deviceProperties) {
        this.logger = logger;
        this.settings = settings;
        this.deviceProperties = deviceProperties;
    }

    public Analytics createAnalytics(ScheduledExecutorService scheduler) {
        // The same queue instance goes to both the dispatcher and Analytics; that shared instance
        // is the only link between submitting and sending.
        SynchronizedQueue<AnalyticsEvent> queue = new SynchronizedQueue<>();

        // Platform is looked up in the device property map under the PropertyType name.
        AnalyticsReportBase reportBase = new AnalyticsReportBase.Builder()
                .withVersion(ANALYTICS_VERSION)
                .withRolloutKey(settings.getRoxKey())
                .withSdkVersion(deviceProperties.getLibVersion())
                .withPlatform(deviceProperties.getAllProperties().get(PropertyType.PLATFORM.toString()))
                .build();

        // settings.getRolloutEnvironment() is dereferenced here, so it must already be set.
        EventsDispatcher dispatcher = new EventsDispatcher(queue, new HttpClientFactory(settings).analyticsClient(),
                settings.getRolloutEnvironment().getAnalyticsURL(), reportBase, logger);
        dispatcher.start(scheduler);

        // Daemon, so a pending submit never keeps the JVM alive.
        ExecutorService submitExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "RO-analytics-submit");
                thread.setDaemon(true);
                return thread;
            }
        });

        return new Analytics.Builder()
                .withQueue(queue)
                .withEventSubmitExecutor(submitExecutor)
                .withEventSerializer(new AnalyticsEventJsonSerializer())
                .withEventsDispatcher(dispatcher)
                .withLogger(logger)
                .build();
    }
}
