/*
 * Resolves the endpoint URLs the client talks to, along with a proxy setting that can be changed
 * and a flag for API-key validation. Every path ends in the six-string constructor, which turns
 * each string into a URL through toUrl. The no-argument constructor, the fixed-endpoint factory
 * and both options-based paths only choose which strings go in. fromOptions is the only path that
 * looks at the roxyURL option, and setProxyConfig may be called after construction.
 */
package io.rollout.client;

import java.net.MalformedURLException;
import java.net.URL;

public class Environment implements IEnvironment {
	private URL configApiUrl;
	private URL analyticsUrl;
	private URL configCdnUrl;
	private URL sendStateCdnUrl;
	private URL sendStateApiUrl;
	private URL pushUrl;
	private String name;
	/**
	 * Stays null until setProxyConfig is called, because no constructor sets it.
	 */
	private IProxyConfig proxyConfig = null;
	/**
	 * True for every construction path except the roxyURL branch of fromOptions, or a later call
	 * to setShouldValidateApiKey(false).
	 */
	private boolean validateApiKey = true;

	public Environment() {
		// PRODUCTION Environment
		this(
			"https://x-api.rollout.io/device/get_configuration",
			"https://conf.rollout.io",
			"https://x-api.rollout.io/device/update_state_store",
			"https://statestore.rollout.io",
			"https://analytic.rollout.io",
			"https://push.rollout.io/sse"
		);
		// This is set after the delegated constructor, which labels every instance CUSTOM. Without
		// this line the default endpoints would report themselves as CUSTOM.
		name = "PRODUCTION";
	}

	static Environment fromOptions(OptionsBase optionsBase) {
		if (optionsBase.getRoxyURL() != null)
		{
			// Roxy only serves the configuration endpoint and needs no API key validation
			Environment environment = new Environment(optionsBase.getRoxyURL() + "/device/get_configuration",
				null, null, null, null, null);
			// Only the configuration API URL is set on this path, so the other five getters return
			// null and the name stays CUSTOM.
			environment.validateApiKey = false;
			return environment;
		}
		// Reads all six endpoints from the network options without a null check, so this path
		// needs getNetworkConfigurationsOptions() to be non-null. A null entry becomes a null URL.
		return new Environment(
			optionsBase.getNetworkConfigurationsOptions().getGetConfigApiEndpoint(),
			optionsBase.getNetworkConfigurationsOptions().getGetConfigCloudEndpoint(),
			optionsBase.getNetworkConfigurationsOptions().getSendStateApiEndpoint(),
			optionsBase.getNetworkConfigurationsOptions().getSendStateCloudEndpoint(),
			optionsBase.getNetworkConfigurationsOptions().getAnalyticsEndpoint(),
			optionsBase.getNetworkConfigurationsOptions().getPushNotificationEndpoint());
	}
	
	/**
	 * Has the same shape as the no-argument constructor but uses another fixed set of hosts. Its
	 * name stays CUSTOM because nothing overrides it.
	 */
	static Environment createCloudbees () {
		return new Environment(
			"https://api.cloudbees.io/device/get_configuration", 
			"https://rox-conf.cloudbees.io", 
			"https://api.cloudbees.io/device/update_state_store", 
			"https://rox-state.cloudbees.io", 
			"https://fm-analytics.cloudbees.io",
			"https://sdk-notification-service.cloudbees.io/sse");
	}
	
	public Environment(String getConfigApiUrl, String getConfigCDNUrl, String sendStateApiUrl, String sendStateCDNUrl,
			String analyticBaseURL, String pushBaseURL) {

		// Any malformed value aborts construction. The checked MalformedURLException is rethrown
		// wrapped in an unchecked RuntimeException, so callers need no throws clause.
		try {

			URL getConfigApiUrlTemp = toUrl(getConfigApiUrl);
			URL getConfigCDNUrlTemp = toUrl(getConfigCDNUrl);
			URL sendStateCDNUrlTemp = toUrl(sendStateCDNUrl);
			URL sendStateApiUrlTemp = toUrl(sendStateApiUrl);
			URL analyticBaseURLTemp= toUrl(analyticBaseURL);
			URL pushURLTemp = toUrl(pushBaseURL);
			
			this.configApiUrl = getConfigApiUrlTemp;
			this.analyticsUrl = analyticBaseURLTemp;
			this.configCdnUrl = getConfigCDNUrlTemp;
			this.sendStateCdnUrl = sendStateCDNUrlTemp;
			this.sendStateApiUrl = sendStateApiUrlTemp;
			this.pushUrl = pushURLTemp;

		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		name = "CUSTOM";
		

	}

	/**
	 * Unlike fromOptions, this ignores roxyURL entirely and keeps API-key validation on.
	 */
	public Environment(OptionsBase options) {
		this(
			options.getNetworkConfigurationsOptions().getGetConfigApiEndpoint(),
			options.getNetworkConfigurationsOptions().getGetConfigCloudEndpoint(),
			options.getNetworkConfigurationsOptions().getSendStateApiEndpoint(),
			options.getNetworkConfigurationsOptions().getSendStateCloudEndpoint(),
			options.getNetworkConfigurationsOptions().getAnalyticsEndpoint(),
			options.getNetworkConfigurationsOptions().getPushNotificationEndpoint());
	}

	/**
	 * A null value passes through as null, so absent endpoints are allowed. Exactly one trailing
	 * slash is removed, which means a value ending in two slashes keeps one. An empty string skips
	 * the trim and then fails in new URL with MalformedURLException.
	 */
	private static URL toUrl(String baseUrl) throws MalformedURLException {
		if (baseUrl == null)
		{
			return null;
		}
		
		String baseUrlTemp = baseUrl;
		if (baseUrl.length() > 0 && baseUrl.endsWith("/")) {
			baseUrlTemp = baseUrl.substring(0, baseUrl.length() - 1);
		}
		return new URL(baseUrlTemp);
	}

	@Override
	public URL getConfigApiURL() {
		return this.configApiUrl;
	}

	@Override
	public URL sendStateApiURL() {
		return this.sendStateApiUrl;
	}

	@Override
	public URL getAnalyticsURL() {
		return this.analyticsUrl;
	}

	@Override
	public URL getConfigCDNURL() {
		return this.configCdnUrl;
	}

	@Override
	public URL sendStateCDNURL() {
		return this.sendStateCdnUrl;
	}

	@Override
	public URL getPushURL() {
		return this.pushUrl;
	}

	@Override
	public IProxyConfig getProxyConfig() {
		return this.proxyConfig;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Prints the name followed by the configuration API URL in parentheses, for example
		// PRODUCTION and its URL; a null URL prints as null.
		return String.format("%s (%s)", getName(), getConfigApiURL());
	}

	@Override
	public void setProxyConfig(IProxyConfig proxyConfig) {
		this.proxyConfig = proxyConfig;
	}

	public void setShouldValidateApiKey(boolean shouldValidateApiKey) {
		this.validateApiKey = shouldValidateApiKey;
	}

	/**
	 * @return do we need to validate API key
	 */
	@Override
	public boolean shouldValidateApiKey() {
		return this.validateApiKey;
	}
}
