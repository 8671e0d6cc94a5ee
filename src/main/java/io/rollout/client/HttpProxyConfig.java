/*
 * Describes an HTTP proxy by host and port, with optional Basic credentials. It converts that
 * description into the java.net.Proxy and the OkHttp Authenticator that a caller attaches to its
 * HTTP client.
 */
package io.rollout.client;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import javax.annotation.Nullable;

public class HttpProxyConfig implements IProxyConfig {

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public HttpProxyConfig(final String host, final int port) {
        this(host, port, null, null);
    }

    public HttpProxyConfig(final String host, final int port, final String username, final String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public Proxy toProxy() {
        // InetSocketAddress tries to resolve the host right away, and it rejects a port outside 0
        // to 65535 with IllegalArgumentException.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public Authenticator getAuthenticator() {
        // Both credentials must be non-null; if either is missing, no authenticator is returned.
        // The authenticator that is returned copies the challenged request and adds a
        // Proxy-Authorization Basic header built from the two credentials.
        if(username != null && password != null) {
            return new Authenticator() {
                @Override
                public final Request authenticate(@Nullable Route route, Response response) throws IOException {
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", Credentials.basic(username, password))
                            .build();
                }
            };
        } else {
            return null;
        }
    }
}
