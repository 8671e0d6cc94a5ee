/*
 * Sends the SDK state either on a direct call or once, after a short delay, following added flags.
 * With a state CDN URL configured, the cache is asked first; a 403 or 404 passes the send on to
 * the API, and any other non-200 status ends it as a failure. Failures are logged and reported,
 * never retried here.
 */
package io.rollout.configuration;

import io.rollout.client.Settings;
import io.rollout.events.Pubsub;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxStringBase;
import io.rollout.logging.Logging;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends the state (flags and custom properties): the state CDN answers 200 for a state it knows,
 * else the state is posted to the API.
 */
public class StateSender {

    private static final long RESEND_DELAY_SECONDS = 3;

    private final OkHttpClient client;
    private final URLBuilder urlBuilder;
    private final ErrorReporter errorReporter;
    private final ScheduledExecutorService scheduler;
    private final Settings settings;
    /**
     * True from the moment a delayed send is scheduled until that send starts.
     */
    private final AtomicBoolean sendPending = new AtomicBoolean(false);

    // The URL builder reads the device and custom properties itself.
    public StateSender(OkHttpClient client, URLBuilder urlBuilder, DeviceProperties deviceProperties, Pubsub<RoxStringBase> variantsPubsub,
                       CustomPropertiesRepository customPropertiesRepository, ErrorReporter errorReporter, ScheduledExecutorService scheduler, Settings settings) {
        this.client = client;
        this.urlBuilder = urlBuilder;
        this.errorReporter = errorReporter;
        this.scheduler = scheduler;
        this.settings = settings;

        // Registered in the constructor, so every FLAG_ADDED_EVENT published afterwards asks for a
        // delayed send.
        variantsPubsub.addListener(FeatureFlagsRepository.FLAG_ADDED_EVENT, new Pubsub.Listener<RoxStringBase>() {
            @Override
            public void onEventReceived(String event, RoxStringBase flag) {
                sendLater();
            }
        });
    }

    public void send() {
        // The same parameters serve both the cache check and the API post.
        Map<String, Object> params = urlBuilder.prepareSendStateParameters();
        try {
            // A null sendStateCDNURL skips the cache check and posts straight to the API.
            if (settings.getRolloutEnvironment().sendStateCDNURL() != null) {
                int code = call(urlBuilder.buildStateForCaching(params));
                if (code == 200) {
                    Logging.getLogger().debug("State already known to the state CDN");
                    return;
                }
                if (code != 403 && code != 404) {
                    failed("Failed to check state on the state CDN, status " + code, null);
                    return;
                }
            }

            int code = call(urlBuilder.buildStateForApi(params));
            // Any 2xx status counts: 204 / 100 is 2 and passes, while 301 / 100 is 3 and is
            // reported.
            if (code / 100 != 2) {
                failed("Failed to send state, status " + code, null);
            }
        } catch (IOException ex) {
            failed("Failed to send state", ex);
        }
    }

    private int call(URLInfo url) throws IOException {
        // try-with-resources closes each response, since only its status code is needed.
        try (Response response = client.newCall(url.toRequest()).execute()) {
            return response.code();
        }
    }

    private void failed(String message, Throwable throwable) {
        Logging.getLogger().warn(message, throwable);
        errorReporter.report(message, throwable);
    }

    // Flags added in a burst (a container registered) lead to one send.
    private void sendLater() {
        // A request that arrives while a send is pending is dropped; the pending send covers it.
        if (!sendPending.compareAndSet(false, true)) {
            return;
        }
        try {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // Cleared before sending, so flags added while this send runs schedule another
                    // one.
                    sendPending.set(false);
                    send();
                }
            }, RESEND_DELAY_SECONDS, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ex) {
            // The scheduler was shut down with its core; nothing more is sent.
        }
    }
}
