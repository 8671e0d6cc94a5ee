/*
 * Sends requests through a proxy URL by passing the real target as the roxTargetUrl query
 * parameter, with optional Basic credentials as roxAuth.
 */
package io.rollout.client;

import okhttp3.HttpUrl;
import io.rollout.utils.Base64;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SimpleProxyConfig implements IProxyConfig {
    private final URL proxyUrl;
    private String authHeader;

    public SimpleProxyConfig(String url) throws MalformedURLException {
        this.proxyUrl = new URL(url);
    }

    public SimpleProxyConfig(String url, String username, String password) throws MalformedURLException {
        this(url);
        // Credentials are used only when both are non-null. The header value is Basic followed by
        // the Base64 of user:password in UTF-8, trimmed.
        if (username != null && password != null) {
            String credentialValue = String.format("%s:%s", username, password);
            this.authHeader = "Basic " + Base64.encodeToString(credentialValue.getBytes(StandardCharsets.UTF_8), 0).trim();
        }
    }

    public URL getUrl() {
        return proxyUrl;
    }

    public URL buildSimpleProxyURL(URL targetURL) {
        // Any query already on the proxy URL is kept, and the target is appended after it, encoded
        // by OkHttp.
        HttpUrl.Builder urlBuilder = HttpUrl.get(proxyUrl).newBuilder()
                .addQueryParameter("roxTargetUrl", targetURL.toString());
        if (authHeader != null) {
            urlBuilder.addQueryParameter("roxAuth", authHeader);
        }
        HttpUrl proxyWithTargetUrl = urlBuilder.build();

        return proxyWithTargetUrl.url();
    }
}
