package io.rollout.client;

import java.net.MalformedURLException;

/**
 * @deprecated
 * Use {@link io.rollout.client.SimpleProxyConfig}
 * for a full-proxy (all traffic goes through an intermediate machine)
 * or {@link io.rollout.client.HttpProxyConfig}
 * for HTTP-only traffic configuration.
 */
@Deprecated
public class ProxyConfig extends SimpleProxyConfig {
    /**
     * Adds no behavior. Both constructors delegate unchanged to SimpleProxyConfig.
     */
    public ProxyConfig(String url) throws MalformedURLException {
        super(url);
    }

    public ProxyConfig(String url, String username, String password) throws MalformedURLException {
        super(url, username, password);
    }
}
