/*
 * Caller-supplied callback for flag impression events.
 */
package io.rollout.client;

import io.rollout.flags.ImpressionEvent;

public interface ImpressionHandler {
    void onImpression(ImpressionEvent impressionEvent);
}
