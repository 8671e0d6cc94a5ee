/*
 * Base options for the client: callbacks, an optional roxyURL, endpoint settings, a dynamic
 * property rule, and the signature-verification and fetch-interval settings. Subclasses pass most
 * values through the constructor and read them back through the getters. The nested Builder only
 * holds protected fields for subclass builders to fill. Environment.fromOptions reads roxyURL and
 * the network options to decide which endpoints to use.
 */
package io.rollout.client;

import io.rollout.logging.Logger;
import io.rollout.properties.DynamicPropertyRule;

import java.net.URL;

public abstract class OptionsBase {

    /**
     * An optional URL endpoint to which the requests should be proxied.
     */
    private final URL roxyURL;

    public static abstract class Builder {
        protected ConfigurationFetchedHandler configurationFetchedHandler;
        protected ImpressionNotifier impressionNotifier;
        protected Logger logger;
        protected URL roxyURL;
        protected DynamicPropertyRule dynamicPropertyRule;
        protected NetworkConfigurationsOptions networkConfigurationsOptions;
        protected boolean disableSignatureVerification;
    }

    private final ConfigurationFetchedHandler configurationFetchedHandler;
    private final ImpressionHandler impressionHandler;
    private final NetworkConfigurationsOptions networkConfigurationsOptions;
    private final DynamicPropertyRule dynamicPropertyRule;
    /**
     * The only mutable setting besides the fetch interval; it can be replaced after construction
     * through setProxyConfig.
     */
    private IProxyConfig proxyConfig;
    private final boolean disableSignatureVerification;
    public static final long FETCH_INTERVAL_DEFAULT_SEC = 60;
    /**
     * Starts at 60 seconds. It is protected and non-final so subclasses can change it, and
     * getFetchIntervalInSeconds returns it with no bounds check.
     */
    protected long fetchIntervalInSeconds = FETCH_INTERVAL_DEFAULT_SEC;

    protected OptionsBase(ConfigurationFetchedHandler configurationFetchedHandler,
                          ImpressionHandler impressionHandler,
                          URL roxyURL,
                          NetworkConfigurationsOptions networkConfigurationsOptions,
                          DynamicPropertyRule dynamicPropertyRule,
                          boolean disableSignatureVerification)
    {
        this.configurationFetchedHandler = configurationFetchedHandler;
        this.impressionHandler = impressionHandler;
        this.roxyURL = roxyURL;
        this.networkConfigurationsOptions = networkConfigurationsOptions;
        this.dynamicPropertyRule = dynamicPropertyRule;
        this.disableSignatureVerification = disableSignatureVerification;
    }

    public ConfigurationFetchedHandler getConfigurationFetchedHandler() {
        return configurationFetchedHandler;
    }

    protected ImpressionHandler getImpressionHandler() {
        return impressionHandler;
    }

    /**
     * When this is non-null, Environment.fromOptions ignores the network options, uses only the
     * configuration endpoint under this URL and turns off API-key validation.
     */
    protected URL getRoxyURL() {
        return this.roxyURL;
    }

    /**
     * Must be non-null when no roxyURL is set, because the Environment paths call its getters
     * directly.
     */
    public NetworkConfigurationsOptions getNetworkConfigurationsOptions() {
        return  this.networkConfigurationsOptions;
    }

    public DynamicPropertyRule getDynamicPropertyRule() {
        return dynamicPropertyRule;
    }

    public IProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(IProxyConfig simpleProxyConfig) {
        this.proxyConfig = simpleProxyConfig;
    }

    public long getFetchIntervalInSeconds() {
        return fetchIntervalInSeconds;
    }

    public boolean isDisableSignatureVerification() {
        return disableSignatureVerification;
    }
}
