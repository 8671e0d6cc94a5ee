/*
 * Periodically drains the shared queue, wraps the events in a report header and posts them to the
 * impressions API. Delivery is at most once: whatever a flush takes is gone from the queue,
 * whether or not the post succeeds. The periodic task runs on the caller's scheduler, and shutdown
 * performs one last flush directly.
 */
package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.logging.Logger;
import io.rollout.networking.URLInfo;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the queued events in one report every few seconds. A failed send is logged and its events
 * are dropped.
 */
public class EventsDispatcher {

    /**
     * The first flush runs 5 seconds after start, and each later one 5 seconds after the previous
     * flush ends, because scheduleWithFixedDelay measures from completion.
     */
    private static final long FLUSH_INTERVAL_SECONDS = 5;

    private final SynchronizedQueue<AnalyticsEvent> eventsQueue;
    private final OkHttpClient httpClient;
    private final URL url;
    private final AnalyticsReportBase reportBase;
    private final Logger logger;

    public EventsDispatcher(SynchronizedQueue<AnalyticsEvent> eventsQueue, OkHttpClient httpClient, URL url,
                            AnalyticsReportBase reportBase, Logger logger) {
        this.eventsQueue = eventsQueue;
        this.httpClient = httpClient;
        this.url = url;
        this.reportBase = reportBase;
        this.logger = logger;
    }

    public void start(ScheduledExecutorService scheduler) {
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    // The scheduler is already shut down by now, so the last flush runs on the caller's thread.
    public void shutdown() {
        flush();
    }

    private void flush() {
        // takeAll swaps the list out under the lock, so events added during this flush wait for
        // the next one, and events taken here are never put back.
        List<byte[]> events = eventsQueue.takeAll();
        if (events.isEmpty()) {
            return;
        }

        // Any exception is caught: one escaping would cancel the periodic task.
        try {
            JSONArray eventsJson = new JSONArray();
            for (byte[] event : events) {
                // Each stored byte array is parsed back into a JSON object; if one fails to parse,
                // the exception drops the whole batch taken above.
                eventsJson.put(new JSONObject(new String(event, StandardCharsets.UTF_8)));
            }

            // For two events the body holds analyticsVersion, rolloutKey, sdkVersion, platform and
            // an events array of length two.
            Map<String, Object> body = new HashMap<>();
            body.put("analyticsVersion", reportBase.getAnalyticsVersion());
            body.put("rolloutKey", reportBase.getRolloutKey());
            body.put("sdkVersion", reportBase.getSdkVersion());
            body.put("platform", reportBase.getPlatform());
            body.put("events", eventsJson);

            // try-with-resources closes the response. A non-2xx status is only logged, so those
            // events are not sent again.
            try (Response response = httpClient.newCall(URLInfo.fromApi(url, "/impressions", body).toRequest()).execute()) {
                if (!response.isSuccessful()) {
                    logger.warn("Failed to send " + events.size() + " analytics events, status " + response.code());
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to send " + events.size() + " analytics events", e);
        }
    }
}
