/*
 * Builds and wires the SDK's working parts and keeps one static instance, guarded by a lock and a
 * volatile state. The constructor checks the API key, chooses the environment and signature
 * verification, then builds the configuration cache, HTTP clients, error reporting, optional state
 * sending and analytics, and finally a Client. setup moves state from Initial through SettingUp to
 * Set, or to Corrupted on failure. It loads cached or embedded configuration on the caller's
 * thread, then runs the network setup, the listener, state sending and periodic fetching from the
 * scheduler. shutdown discards the instance, clears registered containers and custom properties,
 * stops the scheduler, closes resources and returns to Initial so setup can run again.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import io.rollout.analytics.AnalyticsFactory;
import io.rollout.configuration.BUID;
import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.CachedConfigurationLoader;
import io.rollout.configuration.ConfigurationComparator;
import io.rollout.configuration.ConfigurationFactory;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.configuration.DisabledCacheConfiguration;
import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.Register;
import io.rollout.configuration.RoxContainer;
import io.rollout.configuration.StateSender;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.exceptions.UserSpaceExceptionHandler;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsRepositoryImpl;
import io.rollout.flags.RoxStringBase;
import io.rollout.io.FileStorageEntryFactory;
import io.rollout.io.Storage;
import io.rollout.io.StorageImpl;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;
import io.rollout.networking.URLBuilder;
import okhttp3.OkHttpClient;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.security.ISignatureVerifier;
import io.rollout.security.SignatureVerifier;
import io.rollout.security.SignatureVerifierFake;
import io.rollout.utils.CompletedFutureImpl;

import java.io.Closeable;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * Sdk core - Responsible for resource wiring
 */
public class Core {
	/**
	 * Built last in the constructor and added to closeables. setup and fetch run its setup to load
	 * configuration.
	 */
	private final Client client;
	private final BUID buid;
	private final OptionsBase options;
	private final DeviceProperties deviceProperties;

	/**
	 * Two daemon threads run the setup callable and the periodic fetch, and are also passed to
	 * StateSender and analytics. shutdownCore stops them with shutdownNow.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new SdkThreadFactory());
	/**
	 * Closed in insertion order at shutdown: analytics first when it was created, then the client.
	 */
	private final List<Closeable> closeables = new ArrayList<Closeable>();
	/**
	 * Replaced by each successful construction in setup and set to null in shutdownCore. fetch and
	 * getInstance read it.
	 */
	private static Core instance;
	private static Context context;

	/**
	 * These static objects outlive any instance, so flags and pubsub subscribers stay in place
	 * across shutdown and a new setup. The same pubsub feeds the flag repository, StateSender and
	 * Client.
	 */
	private static final Pubsub<RoxStringBase> variantsPubsub = new Pubsub<RoxStringBase>();
	private static final FeatureFlagsRepository featureFlagsRepository = new FeatureFlagsRepositoryImpl(variantsPubsub);
	private static final CustomPropertiesRepository customPropertiesRepository = new CustomPropertiesRepository();
	private final Settings settings;

	/**
	 * Containers registered here are cleared by shutdownCore.
	 */
	private static final Register register = new Register(featureFlagsRepository);
	/**
	 * Serializes setup, shutdown, the state-sender thread and each periodic fetch.
	 */
	private static final Object lock = new Object();
	private static UserSpaceExceptionHandler userSpaceExceptionHandler;

	/**
	 * Volatile, so getState sees the latest value without taking the lock. Writes go through
	 * transitionTo.
	 */
	private static volatile CoreState state = CoreState.Initial;

	/**
	 * Throws IllegalArgumentException for a missing or malformed key. Otherwise it builds every
	 * dependency before the Client, because the Client receives them all.
	 */
	private Core(@Nonnull Settings sdkSettings, @Nonnull OptionsBase sdkOptions, @Nonnull DeviceProperties deviceProperties, @Nonnull Storage storage, @Nullable TargetGroupLinkArchiver targetGroupLinkArchiver, @Nullable EmbeddedCacheConfiguration embeddedCacheConfiguration) {
		boolean rolloutKeySupported = true;

		// With a Roxy URL, the key is not checked at all.
		if (sdkOptions.getRoxyURL() == null) {   //validation for all modes but Roxy
			if (sdkSettings.getRoxKey() == null || sdkSettings.getRoxKey().isEmpty()) {
				throw new IllegalArgumentException("Invalid rollout apikey - must be specified");
			}

			// The legacy form is exactly 24 lowercase hex characters. The UUID form is lowercase
			// hex grouped 8-4-4-4-12. A key in uppercase hex matches neither and is rejected.
			boolean isLegacyApiKey = sdkSettings.getRoxKey().matches("^[a-f\\d]{24}$");
			boolean isUUIDApiKey = sdkSettings.getRoxKey().matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
			if (!isLegacyApiKey && !isUUIDApiKey) {
				throw new IllegalArgumentException("Illegal rollout apikey");
			}

			// Only a legacy key keeps the default environment below. A UUID key falls to the last
			// branch.
			rolloutKeySupported = isLegacyApiKey;
		}

		boolean disableSignatureVerification = sdkOptions.isDisableSignatureVerification();

		this.settings = sdkSettings;
		// Roxy or network options take precedence over the key format. A UUID key with neither
		// gets the Cloudbees environment and forces signature verification off.
		if (sdkOptions.getRoxyURL() != null || sdkOptions.getNetworkConfigurationsOptions() != null) {
			settings.setRolloutEnvironment(Environment.fromOptions(sdkOptions));
		} else if (rolloutKeySupported) {
			settings.setRolloutEnvironment(new Environment());
		} else {
			settings.setRolloutEnvironment(Environment.createCloudbees());
			disableSignatureVerification = true;
		}

		// Set after the environment is chosen, because each branch installs a new Environment
		// object.
		settings.getRolloutEnvironment().setProxyConfig(sdkOptions.getProxyConfig());

		this.options = sdkOptions;
		this.deviceProperties = deviceProperties;
		this.buid = new BUID(deviceProperties, settings);

		CachedConfigurationLoader cachedConfigurationLoader;
		// Otherwise the comparator picks the newer of the on-disk cache and the embedded
		// configuration. The embedded configuration may be null.
		if (sdkSettings.isCachingDisabled()) {
			cachedConfigurationLoader = new DisabledCacheConfiguration();
		} else {
			cachedConfigurationLoader = new ConfigurationComparator(new CacheConfiguration(storage.getConfigurationStorage()), embeddedCacheConfiguration)
					.getNewer();
		}

		// Each purpose gets its own client: state sending, configuration fetching and error
		// reporting.
		HttpClientFactory httpClientFactory = new HttpClientFactory(sdkSettings);
		OkHttpClient senderHttpClient = httpClientFactory.stateSenderClient();
		OkHttpClient requesterHttpClient = httpClientFactory.configurationFetcherClient();

		OkHttpClient bugsnagHttpClient = httpClientFactory.bugsnagClient();
		ErrorReporter errorReporter = new ErrorReporter(bugsnagHttpClient, deviceProperties, buid, settings);

		// Receives the flag after any override above, so Cloudbees URLs reflect the disabled
		// verification.
		URLBuilder urlBuilder = new URLBuilder(buid, deviceProperties, settings.getRolloutEnvironment(), featureFlagsRepository, customPropertiesRepository, disableSignatureVerification);
		ISignatureVerifier signatureVerifier;
		StateSender stateSender = null;
		Analytics analytics = null;

		// Runs on every construction, so the platform, app key and rox.now properties are back
		// after shutdown reset the repository.
		addDeviceCustomProperties(settings, deviceProperties);

		// In Roxy mode the verifier is fake, and no state sender or analytics is created, so both
		// stay null.
		if (sdkOptions.getRoxyURL() != null) {
			signatureVerifier = new SignatureVerifierFake();
		} else {
			if (disableSignatureVerification) {
				signatureVerifier = new SignatureVerifierFake();
			} else {
				signatureVerifier = new SignatureVerifier();
			}

			// stateSender stays null when sending is turned off or the environment has no
			// send-state URL. The sender thread in setup checks for that null.
			if (!settings.shouldNotSendState()) {
				if (settings.getRolloutEnvironment().sendStateApiURL() != null) {
					stateSender = new StateSender(senderHttpClient, urlBuilder, deviceProperties, variantsPubsub, customPropertiesRepository, errorReporter, scheduler, settings);
				}
			}

			if (!settings.shouldNotSendAnalytics() && settings.getRolloutEnvironment().getAnalyticsURL() != null) {
				analytics = new AnalyticsFactory(Logging.getLogger(), settings, deviceProperties).createAnalytics(scheduler);
				// Registered so that shutdown closes the analytics along with the client.
				closeables.add(analytics);
			}
		}

		ConfigurationFactory configurationFactory = new ConfigurationFactory(signatureVerifier, settings);
		ConfigurationFetcher configurationFetcher = new ConfigurationFetcher(configurationFactory, cachedConfigurationLoader, requesterHttpClient, errorReporter);

		this.client = new Client(deviceProperties, buid, settings, configurationFetcher, featureFlagsRepository, customPropertiesRepository,
				sdkOptions.getConfigurationFetchedHandler(), targetGroupLinkArchiver, variantsPubsub, sdkOptions.getImpressionHandler(), analytics, stateSender, urlBuilder, sdkOptions.getDynamicPropertyRule());

		// A handler set before any instance existed is applied here.
		if (userSpaceExceptionHandler != null) {
			this.client.setUserSpaceExceptionHandler(userSpaceExceptionHandler);
		}
		// Added last, so it closes after analytics.
		closeables.add(client);
	}

	public Client getClient() {
		return client;
	}

	public BUID getBuid() {
		return buid;
	}

	/**
	 * Sets up rox with the given settings
	 * @param sdkSettings - settings holding the key to identify the app
	 * @return a future of the resulting core state
	 */
	public synchronized static Future<CoreState> setup(@Nonnull final Settings sdkSettings,
													   @Nonnull final OptionsBase options,
													   @Nonnull final DeviceProperties deviceProperties,
													   @Nullable final TargetGroupLinkArchiver targetGroupLinkArchiver,
													   @Nullable final EmbeddedCacheConfiguration embeddedCacheConfiguration) {
		// Uses file storage under the writable cache path and passes no setup listener.
		return setup(sdkSettings,
				options, deviceProperties,
				new StorageImpl(new FileStorageEntryFactory(sdkSettings.getWritableCachePath())),
				targetGroupLinkArchiver,
				embeddedCacheConfiguration,
				null);
	}

	/**
	 * Sets up rox with the given settings
	 * @param sdkSettings - settings holding the key to identify the app
	 * @return a future of the resulting core state
	 */
	public synchronized static Future<CoreState> setup(@Nonnull final Settings sdkSettings,
													   @Nonnull final OptionsBase options,
													   @Nonnull final DeviceProperties deviceProperties,
													   @Nonnull final Storage storage,
													   @Nullable final TargetGroupLinkArchiver targetGroupLinkArchiver,
													   @Nullable final EmbeddedCacheConfiguration embeddedCacheConfiguration,
													   @Nullable final SetupListener setupListener) {
		synchronized (lock) {
			// Corrupted first resets through shutdownCore and then falls through to Initial.
			// SettingUp, Set and ShuttingDown return a completed future with the current state and
			// do no work.
			switch (state) {
				case Corrupted:
					try {
						shutdownCore();
					} catch (Throwable e) {
						Logging.getLogger().error("Failed to reset Core instance", e);
						// A failed reset leaves the state Corrupted, so the next call tries the
						// reset again.
						transitionTo(CoreState.Corrupted);
						throw new SetupException("Failed to setup Rollout SDK", e);
					}
				case Initial:
					break;

				default:
					Logging.getLogger().debug("Rox was already initialized, skipping Setup");
					return new CompletedFutureImpl<CoreState>(state);
			}

			// Under the lock, so getState reports SettingUp while the constructor and the cache
			// load run.
			transitionTo(CoreState.SettingUp);

			try {
				instance = new Core(sdkSettings, options, deviceProperties, storage, targetGroupLinkArchiver, embeddedCacheConfiguration);
			} catch (Throwable e) {
				Logging.getLogger().error("Failed to create new Core instance", e);
				// Corrupted makes the next setup call reset and retry.
				transitionTo(CoreState.Corrupted);
				throw new SetupException("Failed to setup Rollout SDK", e);
			}

			// Runs synchronously before the future is returned, so flags can use cached or
			// embedded values before any network response.
			instance.client.fetchCacheOrEmbeddedConfigAtSetup();

			// The callable runs on a scheduler thread outside the lock. Its future yields Set. If
			// it throws, get reports an ExecutionException wrapping SetupException.
			return instance.scheduler.submit(new Callable<CoreState>() {
				@Override
				public CoreState call() {
					try {
						// Blocks this scheduler thread until the client's network setup finishes.
						instance.client.setup().get();

						if (setupListener != null) {
							setupListener.onCoreSetupComplete();
						}

						Logging.getLogger().debug("Rox setup using lib:" + instance.deviceProperties.getLibVersion() + " api:" + instance.deviceProperties.getApiVersion());
						if (!instance.settings.shouldNotSendState()) {
							// Runs on its own thread instead of the scheduler. It rechecks state
							// and instance under the lock, because a shutdown may have happened in
							// between.
							new Thread(new Runnable() {
								@Override
								public void run() {
									synchronized (lock) {
										if (state != CoreState.ShuttingDown && state != CoreState.Corrupted && instance != null && instance.client.stateSender != null) {
											instance.client.stateSender.send();
										}
									}
								}
							}, "RO-state-sender").start();
						}

						if (!instance.settings.shouldNotPerformPeriodicFetch()){
							// Falls back to the default interval when options is null.
							long interval = OptionsBase.FETCH_INTERVAL_DEFAULT_SEC;
							if (instance.options != null) {
								interval = instance.options.getFetchIntervalInSeconds();
							}

							// The first run comes one interval after setup, since setup has just
							// fetched. Each run holds the lock for the whole fetch, so setup and
							// shutdown calls wait for it.
							instance.scheduler.scheduleAtFixedRate(new Runnable() {
								public void run() {
									synchronized (lock) {
										if (state != CoreState.ShuttingDown && state != CoreState.Corrupted) {
											fetch();
										}
									}
								}
							}, interval, interval, TimeUnit.SECONDS);
						}

						// Set is reached only after all the steps above succeed. Any Throwable
						// leads to Corrupted instead.
						return transitionTo(CoreState.Set);
					} catch (Throwable e) {
						String errorMessage = "Failed to initialize Rollout SDK";
						Logging.getLogger().error(errorMessage, e);
						transitionTo(CoreState.Corrupted);
						throw new SetupException(errorMessage, e);
					}
				}
			});
		}
	}

	/**
	 * get core state in a thread safe way
	 */
	public static CoreState getState() {
		return state;
	}

	/**
	 * Logs and writes only on an actual change. It returns newState so callers can return it
	 * directly.
	 */
	private static CoreState transitionTo(CoreState newState) {
		if (state != newState) {
			Logging.getLogger().debug(MessageFormat.format("State transitioned to {0}", newState.name()));
			state = newState;
		}

		return newState;
	}

	public static Core getInstance() {
		return instance;
	}

	public static void shutdown() {
		synchronized (lock) {
			Logging.getLogger().debug("Shutting down Rox");

			// Calls made in Initial, SettingUp or ShuttingDown only log a warning.
			if (state == CoreState.Set || state == CoreState.Corrupted) {
				shutdownCore();
			} else {
				Logging.getLogger().warn("Rox can only be shutdown when it is already Set up, skipping Shutdown");
			}
		}
	}

	private static void shutdownCore() {

		// The instance is detached first, so getInstance returns null while resources are
		// released.
		transitionTo(CoreState.ShuttingDown);
		Core core = instance;
		instance = null;

		// A later setup starts with no containers and only the properties the constructor adds
		// again.
		register.clearAllContainers();
		customPropertiesRepository.reset();

		if (core != null) {
			// Interrupts any running tasks, including a setup callable that is still waiting on
			// the client.
			core.scheduler.shutdownNow();

			for (Closeable closeable : core.closeables) {
				try {
					closeable.close();
				} catch (IOException e) {
					Logging.getLogger().warn("Could not release resource " + closeable);
				}
			}
		}

		// Initial lets a later setup build a new instance.
		transitionTo(CoreState.Initial);
	}

	/**
	 * Runs the client's setup again and waits for it. Every Exception is logged, not thrown,
	 * including the NullPointerException raised when there is no instance.
	 */
	public static void fetch() {
		try {
			getInstance().getClient().setup().get();
		} catch (Exception e) {
			Logging.getLogger().error("Error on fetch. ", e);
		}
	}

	public static void register(String namespace, RoxContainer container){
		// Forwards to the shared Register. Containers stay until shutdown clears them.
		register.handleContainer(namespace, container);
	}

	public static void setCustomStringProperty(String name, String value) {
		// Captures value once, and the generator returns that same value on every call.
		setCustomComputedStringProperty(name, new CustomPropertyGenerator<String>() {
			@Override
			public String generateProperty() {
				return value;
			}
		});
	}

	public static void setCustomComputedStringProperty(String name, CustomPropertyGenerator<String> customProperty) {
		// The Computed overloads store the caller's generator with a STRING type tag.
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.STRING, customProperty));
	}

	public static void setCustomComputedStringProperty(String name, CustomPropertyGeneratorWithContext<String> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.STRING, customProperty));
	}

	public static void setCustomSemverProperty(String name, String value) {
		setCustomComputedSemverProperty(name, new CustomPropertyGenerator<String>() {
			@Override
			public String generateProperty() {
				return value;
			}
		});
	}

	/**
	 * Same as the string form, but tagged SEMVER.
	 */
	public static void setCustomComputedSemverProperty(String name, CustomPropertyGenerator<String> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.SEMVER, customProperty));
	}

	public static void setCustomComputedSemverProperty(String name, CustomPropertyGeneratorWithContext<String> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.SEMVER, customProperty));
	}

	public static void setCustomBooleanProperty(String name, boolean value) {
		setCustomComputedBooleanProperty(name, new CustomPropertyGenerator<Boolean>() {
			@Override
			public Boolean generateProperty() {
				return value;
			}
		});
	}

	/**
	 * The boolean, integer and double setters follow the same pattern, each with its own type tag.
	 */
	public static void setCustomComputedBooleanProperty(String name, CustomPropertyGenerator<Boolean> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.BOOL, customProperty));
	}

	public static void setCustomComputedBooleanProperty(String name, CustomPropertyGeneratorWithContext<Boolean> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.BOOL, customProperty));
	}

	public static void setCustomIntegerProperty(String name, int value) {
		setCustomComputedIntegerProperty(name, new CustomPropertyGenerator<Integer>() {
			@Override
			public Integer generateProperty() {
				return value;
			}
		});
	}

	public static void setCustomComputedIntegerProperty(String name, CustomPropertyGenerator<Integer> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.INT, customProperty));
	}

	public static void setCustomComputedIntegerProperty(String name, CustomPropertyGeneratorWithContext<Integer> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.INT, customProperty));
	}

	public static void setCustomDoubleProperty(String name, double value) {
		setCustomComputedDoubleProperty(name, new CustomPropertyGenerator<Double>() {
			@Override
			public Double generateProperty() {
				return value;
			}
		});
	}

	public static void setCustomComputedDoubleProperty(String name, CustomPropertyGenerator<Double> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.DOUBLE, customProperty));
	}

	public static void setCustomComputedDoubleProperty(String name, CustomPropertyGeneratorWithContext<Double> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.DOUBLE, customProperty));
	}

	public static void setCustomDateProperty(String name, Date value) {
		setCustomComputedDateProperty(name, new CustomPropertyGenerator<Date>() {
			@Override
			public Date generateProperty() {
				return value;
			}
		});
	}

	/**
	 * Date and Calendar properties both use the DATETIME type.
	 */
	public static void setCustomComputedDateProperty(String name, CustomPropertyGenerator<Date> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.DATETIME, customProperty));
	}

	public static void setCustomComputedDateProperty(String name, CustomPropertyGeneratorWithContext<Date> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.DATETIME, customProperty));
	}

	public static void setCustomCalendarProperty(String name, Calendar value) {
		setCustomComputedCalendarProperty(name, new CustomPropertyGenerator<Calendar>() {
			@Override
			public Calendar generateProperty() {
				return value;
			}
		});
	}

	public static void setCustomComputedCalendarProperty(String name, CustomPropertyGenerator<Calendar> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.DATETIME, customProperty));
	}

	public static void setCustomComputedCalendarProperty(String name, CustomPropertyGeneratorWithContext<Calendar> customProperty) {
		customPropertiesRepository.addCustomProperty(new CustomProperty(name, CustomProperty.Type.DATETIME, customProperty));
	}

	public static DynamicAPI getDynamicAPI(EntitiesProvider entities) {
		// Builds a new wrapper on each call over the shared flag repository.
		return new DynamicAPIImpl(featureFlagsRepository, entities);
	}

	/// sets the context to be used by the sdk
	public static void setContext(Context newContext) {
		// Static and not reset by shutdown, so the context carries over to the next setup.
		context = newContext;
	}

	public static Context getContext() {
		return context;
	}

	public static Pubsub<RoxStringBase> getVariantsPubsub() {
		return variantsPubsub;
	}

	public static CustomPropertiesRepository getCustomPropertiesRepository() {
		return customPropertiesRepository;
	}

	public static FeatureFlagsRepository getFeatureFlagsRepository() {
		return featureFlagsRepository;
	}

	/**
	 * Stored statically so a later constructor applies it. It is also forwarded at once when an
	 * instance exists.
	 */
	public static void setUserSpaceExceptionHandler(UserSpaceExceptionHandler new_userSpaceExceptionHandler) {
		userSpaceExceptionHandler = new_userSpaceExceptionHandler;
		if (instance != null) {
			instance.client.setUserSpaceExceptionHandler(userSpaceExceptionHandler);
		}
	}

	private static void addDeviceCustomProperties(Settings settings, DeviceProperties deviceProperties) {
		// The internal properties use addCustomProperty, while device-supplied properties below
		// use addCustomPropertyIfNotExists and so cannot replace a property that is already
		// present.
		customPropertiesRepository.addCustomProperty(new CustomProperty("rox.internal.realPlatform", CustomProperty.Type.STRING, deviceProperties.getOriginalPlatform()));
		// Reads the platform from the device property map under the PLATFORM key.
		customPropertiesRepository.addCustomProperty(new CustomProperty("rox.internal.customPlatform", CustomProperty.Type.STRING, deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.PLATFORM.toString())));
		customPropertiesRepository.addCustomProperty(new CustomProperty("rox.internal.appKey", CustomProperty.Type.STRING, settings.getRoxKey()));
		// A generator, so rox.now gives the current time at each evaluation.
		customPropertiesRepository.addCustomProperty(new CustomProperty<Date>("rox.now", CustomProperty.Type.DATETIME, new CustomPropertyGenerator<Date>() {
			@Override
			public Date generateProperty() {
				return new Date();
			}
		}));

		List<CustomProperty> customProperties = deviceProperties.getCustomProperties();
		// A null list adds nothing.
		if (customProperties != null) {
			for (CustomProperty customProperty : customProperties) {
				customPropertiesRepository.addCustomPropertyIfNotExists(customProperty);
			}
		}
	}

	/**
	 * Called on a scheduler thread after the client's setup succeeds, before state sending and
	 * before the state becomes Set.
	 */
	public interface SetupListener {
		void onCoreSetupComplete();
	}

	/**
	 * Instances of this class will create threads that:
	 * Their names will follow the pattern RO - [factory instance counter] - scheduler - [thread Number]
	 * Daemon = true (as a result thread pool will also be a daemon)
	 * Preserves the context class loader
	 */
	static final class SdkThreadFactory implements ThreadFactory {
		/**
		 * Shared by all factories. Each Core gets a new factory, so the first instance's threads
		 * are RO-1-scheduler-1 and RO-1-scheduler-2, and after a new setup they start at
		 * RO-2-scheduler-1.
		 */
		private static final AtomicInteger instanceCounter = new AtomicInteger(0);
		private final int factoryId;
		private final AtomicInteger threadCounter = new AtomicInteger(0);
		private final ClassLoader contextClassLoader;

		public SdkThreadFactory() {
			// Captured from the thread that constructs Core, usually the one calling setup, and
			// given to every scheduler thread.
			contextClassLoader = Thread.currentThread().getContextClassLoader();
			this.factoryId = instanceCounter.incrementAndGet();
		}

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "RO-" + factoryId + "-scheduler-" + threadCounter.incrementAndGet());
			t.setDaemon(true);
			t.setContextClassLoader(contextClassLoader);
			return t;
		}
	}

	/**
	 * Unchecked, so the setup methods throw it without declaring it.
	 */
	public static class SetupException extends RuntimeException {
		public SetupException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}
}
