/*
 * Handles each flag impression in two independent steps: an optional analytics report, then a call
 * to the user's impression handler. The analytics step runs only when an Analytics instance was
 * supplied and the internal analytics flag is enabled. Any Exception in that step is logged and
 * swallowed, so the handler still runs. Failures in the handler, including Errors, go to the
 * user-space error invoker instead of propagating to the flag evaluation.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import io.rollout.exceptions.ExceptionTrigger;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvoker;
import io.rollout.flags.ImpressionEvent;
import io.rollout.flags.InternalFlags;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.logging.Logging;
import io.rollout.models.Experiment;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.reporting.DeviceProperties;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImpressionNotifierImpl implements ImpressionNotifier {

    private final ImpressionHandler impressionHandler;
    private final DeviceProperties deviceProperties;
    private final Analytics analytics;
    private final InternalFlags internalFlags;
    private final CustomPropertiesRepository customPropertiesRepository;
    private final UserSpaceUnhandledErrorInvoker userSpaceUnhandledErrorInvoker;

    public ImpressionNotifierImpl(ImpressionHandler impressionHandler, DeviceProperties deviceProperties, Analytics analytics, InternalFlags internalFlags, CustomPropertiesRepository customPropertiesRepository, UserSpaceUnhandledErrorInvoker userSpaceUnhandledErrorInvoker) {
        this.impressionHandler = impressionHandler;
        this.deviceProperties = deviceProperties;
        this.analytics = analytics;
        this.internalFlags = internalFlags;
        this.customPropertiesRepository = customPropertiesRepository;
        this.userSpaceUnhandledErrorInvoker = userSpaceUnhandledErrorInvoker;
    }

    @Override
    public void onImpression(@Nonnull ImpressionEvent impressionEvent, @Nullable Experiment experiment, @Nullable ExperimentModel experimentModel) { 
        if (analytics != null) {
            try {
                Logging.getLogger().debug("Received analytics impression for flag " + impressionEvent.getName());
                if (internalFlags.isEnabled(InternalFlags.InternalFlagNames.ANALYTICS)) {
                    Logging.getLogger().debug("Sending analytics impression for flag " + impressionEvent.getName());
                    String distinctId;
                    // The distinct id comes from the experiment's stickiness property if that
                    // property exists, and otherwise from the rox.-prefixed distinct-id custom
                    // property. Whichever property is picked is evaluated against the impression's
                    // context.
                    final CustomProperty deviceProperty = customPropertiesRepository.getCustomPropertyByName("rox." + DeviceProperties.PropertyType.DISTINCT_ID.toString());
                    final CustomProperty stickinessProperty = experimentModel != null ? customPropertiesRepository.getCustomPropertyByName(experimentModel.getStickinessProperty()) : null;
                    final CustomProperty distinctIdProperty = stickinessProperty != null ? stickinessProperty : deviceProperty;
                    final Object value = distinctIdProperty != null
                        ? distinctIdProperty.getValue(impressionEvent.getContext()) : null;
                    // Only a String value is used. Anything else, including null, falls back to
                    // the device distinct id rather than to the other property; for example, a
                    // stickiness property that yields the Integer 42 gives
                    // deviceProperties.getDistinctId().
                    if  (value instanceof  String)
                    {
                        distinctId = (String)value;
                    } else {
                        distinctId = deviceProperties.getDistinctId();
                    }
                    // The rox.analytics.ms system property overrides the current epoch-millisecond
                    // timestamp. A non-numeric value throws NumberFormatException, which the outer
                    // catch logs, and then no event is sent.
                    final String sysTime = System.getProperty("rox.analytics.ms");
                    long time = new Date().getTime();
                    if(sysTime != null){
                        time = new Long(sysTime);
                    }

                    analytics.report(new io.rollout.analytics.ImpressionEvent.Builder()
                            .withDistinctId(distinctId)
                            .withFlag(impressionEvent.getName())
                            .withTime(time)
                            .withValue(impressionEvent.getValue())
                            .build());
                }
            } catch (Exception e) {
                Logging.getLogger().error("Error while reporting analytics", e);
            }
        }

        // Catches Throwable, not just Exception, so even an Error thrown by user code never
        // escapes onImpression.
        if (impressionHandler != null) {
            try {
                impressionHandler.onImpression(impressionEvent);
            } catch (Throwable throwable) {
                userSpaceUnhandledErrorInvoker.invoke(ExceptionTrigger.ImpressionHandler, throwable);
            }
        }
    }
}
