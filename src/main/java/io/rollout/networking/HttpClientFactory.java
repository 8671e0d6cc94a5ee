/*
 * Every accessor builds a new OkHttpClient with its own dispatcher and daemon thread pool, so
 * clients share no connections or threads. All use a 10-second connect timeout and a 30-second
 * write timeout, and only the read timeout differs by purpose. The proxy is read from the
 * environment in Settings when the client is built, so a later proxy change reaches only clients
 * built afterwards.
 */
package io.rollout.networking;

import io.rollout.client.HttpProxyConfig;
import io.rollout.client.IProxyConfig;
import io.rollout.client.Settings;
import io.rollout.client.SimpleProxyConfig;
import okhttp3.Authenticator;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Builds the SDK's HTTP clients, each with the environment's proxy applied.
 */
public class HttpClientFactory {

    private final Settings settings;

    public HttpClientFactory(Settings settings) {
        this.settings = settings;
    }

    public OkHttpClient configurationFetcherClient() {
        return build(30);
    }

    public OkHttpClient stateSenderClient() {
        return build(30);
    }

    public OkHttpClient bugsnagClient() {
        // This client's read timeout is 10 seconds rather than 30.
        return build(10);
    }

    // An SSE stream stays open and silent between events, so it has no read timeout.
    public OkHttpClient pushClient() {
        // In OkHttp, a timeout of 0 means no timeout at all.
        return build(0);
    }

    public OkHttpClient analyticsClient() {
        return build(30);
    }

    private OkHttpClient build(long readTimeoutSeconds) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dispatcher(new Dispatcher(Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Asynchronous calls (error reports, push) must not hold the JVM open.
                        Thread t = new Thread(r, "RO-http");
                        t.setDaemon(true);
                        return t;
                    }
                })))
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);

        IProxyConfig proxyConfig = settings.getRolloutEnvironment().getProxyConfig();
        if (proxyConfig instanceof HttpProxyConfig) {
            HttpProxyConfig httpProxyConfig = (HttpProxyConfig) proxyConfig;
            // With a real HTTP proxy, the connection itself goes through the proxy, with
            // credentials only when an authenticator is given.
            builder.proxy(httpProxyConfig.toProxy());
            Authenticator authenticator = httpProxyConfig.getAuthenticator();
            if (authenticator != null) {
                builder.proxyAuthenticator(authenticator);
            }
        } else if (proxyConfig instanceof SimpleProxyConfig) {
            final SimpleProxyConfig simpleProxyConfig = (SimpleProxyConfig) proxyConfig;
            // The simple proxy instead rewrites each request's URL through buildSimpleProxyURL
            // before it is sent. newBuilder keeps the method, headers and body.
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    return chain.proceed(request.newBuilder()
                            .url(simpleProxyConfig.buildSimpleProxyURL(request.url().url()))
                            .build());
                }
            });
        }

        // Any other proxy config, or none, leaves connections direct.
        return builder.build();
    }
}
