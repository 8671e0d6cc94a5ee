/*
 * Central client that wires the flag, property, experiment, impression and analytics components
 * together and keeps them in step with remote configuration. setup starts a thread that calls
 * fetch. fetch applies an optional throttle and chooses a caching URL or the API URL.
 * fetchConfiguration then calls the fetcher and falls back from the caching URL to the API when
 * the cached copy is missing. Each fetched configuration replaces the current one and refreshes
 * target groups and experiments. handleFetchResult then starts or stops the push listener and
 * reports the outcome to the ConfigurationFetchedHandler. A push "changed" event fetches again,
 * and close stops the listener.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import io.rollout.configuration.BUID;
import io.rollout.configuration.Configuration;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.configuration.StateSender;
import io.rollout.events.Pubsub;
import io.rollout.exceptions.ExceptionTrigger;
import io.rollout.exceptions.UserSpaceExceptionHandler;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvoker;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvokerImpl;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.experiments.roxx.ExperimentsExtensions;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.InternalFlags;
import io.rollout.flags.RoxStringBase;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;
import io.rollout.networking.NotificationListener;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import okhttp3.Response;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.DynamicPropertyRule;
import io.rollout.properties.roxx.PropertiesExtensions;
import io.rollout.reporting.DeviceProperties;
import io.rollout.roxx.Parser;
import io.rollout.roxx.ParserImpl;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.annotation.Nullable;

public class Client implements Closeable {
    private final TargetGroupLinkArchiver targetGroupLinkArchiver;
    DeviceProperties deviceProperties;
    Settings settings;
    private ConfigurationFetcher configurationFetcher;
    StateSender stateSender;
    protected FeatureFlagsRepository featureFlagsRepository;
    protected FeatureFlagsSetter featureFlagsSetter;

    private CustomPropertiesRepository customPropertiesRepository;
    private ConfigurationFetchedHandler configurationFetchedHandler;

    private TargetGroupsRepository targetGroupsRepository;

    private Parser parser;

    private PropertiesExtensions propertiesExtensions;
    private ExperimentsExtensions experimentsExtensions;

    private URLBuilder urlBuilder;
    private BUID buid;
    /**
     * Null until the first onFetched callback, from cache or network; each later onFetched
     * replaces it entirely.
     */
    private Configuration configuration = null;
    private Analytics analytics;
    private InternalFlags internalFlags;
    private NotificationListener notificationListener;
    /**
     * One invoker is passed to the parser and the impression notifier and is also used by the
     * configuration callbacks, so a single user handler covers errors from all of them.
     */
    private final UserSpaceUnhandledErrorInvoker userSpaceUnhandledErrorInvoker = new UserSpaceUnhandledErrorInvokerImpl();
    /**
     * Time of the last fetch that passed the throttle check; it starts at 0 so the first throttled
     * fetch goes ahead.
     */
    private long lastFetchTimeMillis;

    public TargetGroupLinkArchiver getTargetGroupLinkArchiver(){
        return this.targetGroupLinkArchiver;
    }

    /**
     * Guards checking, creating and closing notificationListener, so handleFetchResult and
     * stopPushUpdates change it one at a time.
     */
    private final Object pushLock = new Object();

    public Client(final DeviceProperties deviceProperties,
                  BUID buid,
                  final Settings roxSettings,
                  ConfigurationFetcher configurationFetcher,
                  FeatureFlagsRepository featureFlagsRepository,
                  CustomPropertiesRepository customPropertiesRepository,
                  ConfigurationFetchedHandler configurationFetchedHandler,
                  TargetGroupLinkArchiver targetGroupLinkArchiver,
                  Pubsub<RoxStringBase> variantPubsub,
                  ImpressionHandler impressionHandler,
                  Analytics analytics,
                  StateSender stateSender,
                  URLBuilder urlBuilder,
                  @Nullable DynamicPropertyRule dynamicPropertyRule) {
        this.buid = buid;
        this.deviceProperties = deviceProperties;
        this.settings = roxSettings;
        this.configurationFetcher = configurationFetcher;
        this.stateSender = stateSender;
        this.customPropertiesRepository = customPropertiesRepository;
        this.configurationFetchedHandler = configurationFetchedHandler;
        this.urlBuilder = urlBuilder;
        this.targetGroupsRepository = new TargetGroupsRepository();
        this.featureFlagsRepository = featureFlagsRepository;
        this.parser = new ParserImpl(this.userSpaceUnhandledErrorInvoker);
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.analytics = analytics;

        // Created before the feature flags setter because the impression notifier below needs it;
        // it receives the setter only after the setter exists.
        this.internalFlags = new InternalFlags(roxSettings);

        this.featureFlagsSetter = new FeatureFlagsSetter(this.featureFlagsRepository,
                this.parser,
                variantPubsub,
                new ImpressionNotifierImpl(impressionHandler,
                        deviceProperties,
                        analytics,
                        internalFlags,
                        customPropertiesRepository,
                        userSpaceUnhandledErrorInvoker));

        internalFlags.setFeatureFlagsSetter(this.featureFlagsSetter);

        this.propertiesExtensions = new PropertiesExtensions(parser, customPropertiesRepository, dynamicPropertyRule);
        this.propertiesExtensions.extend();

        this.experimentsExtensions = new ExperimentsExtensions(parser, targetGroupsRepository, targetGroupLinkArchiver, this.featureFlagsRepository, this.featureFlagsSetter);
        this.experimentsExtensions.extend();
        // Starts the setter with an empty experiment list; each onFetched later replaces it with
        // the fetched experiments.
        this.featureFlagsSetter.setForExperiments(new ArrayList<>());

        lastFetchTimeMillis = 0;
    }

    @Override
    public void close() throws IOException {
        this.stopPushUpdates();
    }

    /**
     * Runs one fetch on a new thread named RO-Client-Setup and returns its FutureTask. Exceptions
     * from fetch are logged and swallowed, so get on the future returns null rather than throwing
     * them.
     */
    public Future<Void> setup() {

        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            private Void runSetup() {
                try {
                    fetch(false);
                } catch (Exception ex) {
                    Logging.getLogger().error("Error on sdk setup. ", ex);
                }

                return null;
            }

            public final Void call() throws Exception {
                return this.runSetup();
            }
        });

        new Thread(task, "RO-Client-Setup").start();

        return task;
    }

    final void fetch(boolean fromPush) {
        long throttle;
        // Throttling applies only when THROTTLE_IN_SECONDS is positive, and to push-triggered
        // fetches only if THROTTLE_IN_PUSH is also enabled. Otherwise every call fetches, and
        // lastFetchTimeMillis is left unchanged.
        if ((throttle = this.internalFlags.getNumber(InternalFlags.InternalFlagNames.THROTTLE_IN_SECONDS)) > 0
                && (!fromPush || this.internalFlags.isEnabled(InternalFlags.InternalFlagNames.THROTTLE_IN_PUSH))) {
            long now;
            // Example: with a throttle of 30 and the last fetch at 1,000,000 ms, a call at
            // 1,020,000 is skipped because it comes before 1,030,000. A call at 1,031,000 goes
            // ahead and becomes the new last fetch time. A skipped call does not move the window.
            if ((now = System.currentTimeMillis()) < lastFetchTimeMillis + throttle * 1000L) {
                Logging.getLogger().debug("Skipping fetch - kill switch");
                return;
            } else {
                lastFetchTimeMillis = now;
            }
        }

        Map<String, Object> params = this.urlBuilder.prepareConfigurationParameters();

        URLInfo url;
        // With no CDN URL in the environment, the API is queried directly. Otherwise the caching
        // URL is tried first, and fetchConfiguration may fall back to the API.
        if (this.settings.getRolloutEnvironment().getConfigCDNURL() == null) {
            url = this.urlBuilder.buildForAPI(params);
        } else {
            url = this.urlBuilder.buildForCaching(params);
        }

        fetchConfiguration(url, params);
    }

    /**
     * Reads a configuration through the fetcher's cache path and applies a result the same way a
     * network fetch does.
     */
    public void fetchCacheOrEmbeddedConfigAtSetup() {
        configurationFetcher.fetchCacheConfiguration(new ConfigurationFetcher.Handler() {
            @Override
            public void onFetched(Configuration newConfiguration, boolean changed, FetcherStatus status) {
                // Assigned first because the next two lines read target groups and experiments
                // from this field.
                configuration = newConfiguration;
                targetGroupsRepository.setTargetGroups(configuration.getTargetGroups());
                featureFlagsSetter.setForExperiments(configuration.getExperiments());
                handleFetchResult(newConfiguration, changed, status);
            }

            @Override
            public void onError(Throwable error, FetcherError reason) {
                Logging.getLogger().error("Failed to get configuration from Local storage", error);
                // A cache read failure is reported to the user handler as a failed fetch with the
                // fetcher's reason.
                handleFetchError(reason);
            }

            @Override
            public void onSuccessWithFailureResult(Response response) {

            }

            @Override
            public void onFailure(Response response, FetcherError reason) {

            }
        });
    }

    /**
     * Issues one request for url and handles each of the four fetcher outcomes. params is kept so
     * that a fallback request to the API is built from the same parameters.
     */
    final void fetchConfiguration(final URLInfo url, final Map<String, Object> params) {
        configurationFetcher.fetch(url, new ConfigurationFetcher.Handler() {

            @Override
            public void onFetched(Configuration newConfiguration, boolean changed, FetcherStatus status) {
                configuration = newConfiguration;
                targetGroupsRepository.setTargetGroups(configuration.getTargetGroups());
                featureFlagsSetter.setForExperiments(configuration.getExperiments());
                handleFetchResult(newConfiguration, changed, status);
            }

            @Override
            public void onError(Throwable error, FetcherError reason) {
                Logging.getLogger().error("Failed to get configuration from: " + url.getUrl().toString(), error);
                handleFetchError(reason);
            }

            @Override
            public void onSuccessWithFailureResult(Response response) {
                // A failure result from the caching URL is treated as a missing cached copy and
                // retried against the API. From the API it is reported as a network error.
                if (url.isFromCache()) {
                    Logging.getLogger().debug("Configuration does not exist in S3. response: " + response.toString());
                    URLInfo errorUrl = urlBuilder.buildForAPI(params);
                    fetchConfiguration(errorUrl, params);
                } else {
                    Logging.getLogger().debug("Failed to get configuration from Server. response: " + response.toString());
                    handleFetchError(FetcherError.NetworkError);
                }
            }

            @Override
            public void onFailure(Response response, FetcherError reason) {
                // Only status 403 or 404 from the caching URL triggers the API fallback. Any other
                // status, and any failure from the API, is reported with the fetcher's reason.
                if (url.isFromCache() && (response.code() == 403 || response.code() == 404)) {
                    Logging.getLogger().debug("Configuration does not exist in S3. response: " + response.toString());
                    URLInfo errorUrl = urlBuilder.buildForAPI(params);
                    fetchConfiguration(errorUrl, params);
                } else {
                    Logging.getLogger().debug("Failed to get configuration from Server. response: " + response.toString());
                    handleFetchError(reason);
                }
            }
        });
    }

    final void handleFetchError(FetcherError error) {
        // The handler is read once into a local so the null check and the call use the same
        // handler. The results carry the failed status, no signed date and changed set to false.
        ConfigurationFetchedHandler handler = configurationFetchedHandler;
        if (handler != null) {
            FetcherResults results = new FetcherResults(FetcherStatus.ErrorFetchedFailed, null, false, error);
            try {
                handler.onConfigurationFetched(results);
            } catch (Throwable exception) {
                // Exceptions from the user's handler go to the user-space error invoker instead of
                // propagating back into the fetcher's callback.
                userSpaceUnhandledErrorInvoker.invoke(ExceptionTrigger.ConfigurationFetchedHandler, exception);
            }
        }
    }

    final void handleFetchResult(Configuration configuration, boolean changed, FetcherStatus status) {
        try {
            // Push handling runs only when the environment has a push URL. A configuration with
            // PUSH_UPDATES disabled closes any open listener, so the flag can switch push off
            // remotely.
            if (this.settings.getRolloutEnvironment().getPushURL() != null) {
                if (internalFlags.isEnabled(InternalFlags.InternalFlagNames.PUSH_UPDATES)) {
                    synchronized (this.pushLock) {
                        // A listener is created only when there is none or the previous connection
                        // has closed, so repeated fetches reuse a live connection.
                        if (this.notificationListener == null || this.notificationListener.isConnectionClosed()) {
                            this.notificationListener = null;
                            Logging.getLogger().debug("Push Updates are set on");

                            HttpClientFactory factory = new HttpClientFactory(this.settings);
                            this.notificationListener = new NotificationListener(factory.pushClient(), this.settings.getRolloutEnvironment(), this.settings);

                            this.notificationListener.on("changed", new NotificationListener.Handler() {

                                @Override
                                public void onEvent(Object params) {
                                    // Each "changed" event triggers a fetch marked as
                                    // push-originated, which is throttled only when
                                    // THROTTLE_IN_PUSH is enabled.
                                    fetch(true);
                                }
                            });
                        }
                    }
                } else {
                    stopPushUpdates();
                }
            }
        } catch (Exception ex) {
            // Errors during push setup are logged, and the user handler below is still notified.
            Logging.getLogger().warn("Error initializing push notificationListener", ex);
        }

        ConfigurationFetchedHandler handler = configurationFetchedHandler;
        if (handler != null) {
            // Reports the fetcher's status, the configuration's signed date and whether the
            // configuration changed.
            FetcherResults results = new FetcherResults(status, configuration.getSignedDate(), changed, null);
            try {
                handler.onConfigurationFetched(results);
            } catch (Throwable ex) {
                userSpaceUnhandledErrorInvoker.invoke(ExceptionTrigger.ConfigurationFetchedHandler, ex);
            }
        }
    }

    /**
     * Closes and clears the listener under pushLock. A later handleFetchResult with push enabled
     * creates a fresh one.
     */
    private void stopPushUpdates() {
        synchronized (this.pushLock) {
            if (this.notificationListener != null) {
                Logging.getLogger().debug("Push Updates are set off");
                this.notificationListener.close();
                this.notificationListener = null;
            }
        }
    }

    public Collection<RoxStringBase> getFlags(String namespace) {
        return featureFlagsRepository.getFlagsForNamespace(namespace);
    }

    /**
     * Sets the handler on the invoker shared with the parser and the impression notifier, so it
     * also receives errors that those components pass to the invoker.
     */
    public void setUserSpaceExceptionHandler(UserSpaceExceptionHandler userSpaceExceptionHandler) {
        this.userSpaceUnhandledErrorInvoker.setHandler(userSpaceExceptionHandler);
    }
}
