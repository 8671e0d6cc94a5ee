/*
 * Lists the endpoint URLs the client uses, a proxy configuration that can be set, and whether the
 * API key must be validated.
 */
package io.rollout.client;

import java.net.URL;

public interface IEnvironment {
    URL getConfigApiURL();

    URL sendStateApiURL();

    URL getAnalyticsURL();

    URL getConfigCDNURL();

    URL sendStateCDNURL();

    URL getPushURL();

    IProxyConfig getProxyConfig();

    void setProxyConfig(IProxyConfig proxyConfig);

    boolean shouldValidateApiKey();
}
