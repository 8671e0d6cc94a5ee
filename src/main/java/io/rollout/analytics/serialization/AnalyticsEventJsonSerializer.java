/*
 * Turns an analytics event into UTF-8 JSON bytes for the queue. Every event gets "type";
 * ImpressionEvent instances also get distinctId, time, flag and value, which EventsDispatcher
 * later parses back into its events array.
 */
package io.rollout.analytics.serialization;

import io.rollout.analytics.AnalyticsEvent;
import io.rollout.analytics.ImpressionEvent;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AnalyticsEventJsonSerializer {

    public byte[] toBytes(AnalyticsEvent event) {
        JSONObject json = new JSONObject();
        json.put("type", event.getType());

        if (event instanceof ImpressionEvent) {
            ImpressionEvent impression = (ImpressionEvent) event;
            json.put("distinctId", impression.getDistinctId());
            json.put("time", impression.getTime());
            json.put("flag", impression.getFlag());
            json.put("value", impression.getValue());
        }

        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
