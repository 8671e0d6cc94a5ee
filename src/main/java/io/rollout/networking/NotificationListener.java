/*
 * Each call to on opens one server-sent-event stream to the push URL followed by a slash and the
 * app key. Data from events of the named type goes to the handler. connectionClosed is the only
 * state owners read: it turns true on close, on a normal end or on failure, and never turns back.
 */
package io.rollout.networking;

import io.rollout.client.IEnvironment;
import io.rollout.client.Settings;
import io.rollout.logging.Logging;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import javax.annotation.Nullable;

/**
 * Listens to the push service's server-sent events for this app key. Once the connection fails or
 * ends it stays closed; the owner creates a new listener to reconnect.
 */
public class NotificationListener {

    private final OkHttpClient client;
    private final String url;
    private volatile EventSource eventSource;
    private volatile boolean connectionClosed;

    public NotificationListener(OkHttpClient client, IEnvironment environment, Settings settings) {
        this.client = client;
        this.url = environment.getPushURL() + "/" + settings.getRoxKey();
    }

    public void on(final String event, final Handler handler) {
        Request request = new Request.Builder().url(url).build();
        // The source is kept so close can cancel it, and calling on again replaces it.
        eventSource = EventSources.createFactory(client).newEventSource(request, new EventSourceListener() {
            @Override
            public void onEvent(EventSource source, @Nullable String id, @Nullable String type, String data) {
                // Events of other types, and events with no type, are ignored.
                if (event.equals(type)) {
                    // A throwing handler would otherwise end the stream without marking it closed.
                    try {
                        handler.onEvent(data);
                    } catch (Exception ex) {
                        Logging.getLogger().warn("Push notification handler failed", ex);
                    }
                }
            }

            @Override
            public void onClosed(EventSource source) {
                connectionClosed = true;
            }

            @Override
            public void onFailure(EventSource source, @Nullable Throwable t, @Nullable Response response) {
                // A failure after close() is the cancellation itself.
                if (!connectionClosed) {
                    connectionClosed = true;
                    // Logged once per listener. The response may be null, as when the connection
                    // was never made.
                    Logging.getLogger().warn("Push connection failed: " + response, t);
                }
            }
        });
    }

    public boolean isConnectionClosed() {
        return connectionClosed;
    }

    public void close() {
        // The flag is set before cancel so the onFailure that cancellation triggers is not logged
        // as a connection failure.
        connectionClosed = true;
        if (eventSource != null) {
            eventSource.cancel();
        }
    }

    public interface Handler {
        /**
         * data is the event's text as received from the stream.
         */
        void onEvent(Object data);
    }
}
