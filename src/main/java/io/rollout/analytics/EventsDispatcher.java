package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.logging.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the queued events in one report every few seconds. A failed send is logged and its events
 * are dropped.
 */
public class EventsDispatcher {

    private static final long FLUSH_INTERVAL_SECONDS = 5;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final SynchronizedQueue<AnalyticsEvent> eventsQueue;
    private final OkHttpClient httpClient;
    private final String url;
    private final AnalyticsReportBase reportBase;
    private final Logger logger;

    public EventsDispatcher(SynchronizedQueue<AnalyticsEvent> eventsQueue, OkHttpClient httpClient, String url,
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
        List<byte[]> events = eventsQueue.takeAll();
        if (events.isEmpty()) {
            return;
        }

        // Any exception is caught: one escaping would cancel the periodic task.
        try {
            JSONArray eventsJson = new JSONArray();
            for (byte[] event : events) {
                eventsJson.put(new JSONObject(new String(event, StandardCharsets.UTF_8)));
            }

            JSONObject body = new JSONObject()
                    .put("analyticsVersion", reportBase.getAnalyticsVersion())
                    .put("rolloutKey", reportBase.getRolloutKey())
                    .put("sdkVersion", reportBase.getSdkVersion())
                    .put("platform", reportBase.getPlatform())
                    .put("events", eventsJson);

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    logger.warn("Failed to send " + events.size() + " analytics events, status " + response.code());
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to send " + events.size() + " analytics events", e);
        }
    }
}
