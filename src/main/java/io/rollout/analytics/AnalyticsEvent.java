/*
 * Base analytics event holding only its type, which the serializer writes as "type".
 */
package io.rollout.analytics;

public class AnalyticsEvent {

    private final String type;

    public AnalyticsEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
