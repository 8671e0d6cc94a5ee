/*
 * Sends HTTP requests described by a Request to paths under one base URL, either blocking or with
 * callbacks. Both public request methods build the call through getCall, which joins the base URL
 * and path, puts the request properties into the query string and attaches a JSON body only for
 * POST. Every HTTP response is wrapped in the local Response type. Non-2xx statuses become
 * RequestError: the blocking method throws it, and the async method passes it to the handler.
 */
package io.rollout.networking;

import io.rollout.okhttp3.Call;
import io.rollout.okhttp3.Callback;
import io.rollout.okhttp3.ConnectionPool;
import io.rollout.okhttp3.HttpUrl;
import io.rollout.okhttp3.MediaType;
import io.rollout.okhttp3.OkHttpClient;
import io.rollout.okhttp3.RequestBody;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RESTClient {

    //constants
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Name used by the single-argument constructor.
     */
    private static final String DEFAULT_NAME = "RESTClient";
    private static final int DEFAULT_NUM_OF_THREADS = 1;

    //members
    private final String name;
    private URL baseURL;
    private ConnectionPool connectionPool;
    private OkHttpClient client;

    public RESTClient(URL url) throws GeneralSecurityException {

        this(DEFAULT_NAME, url, DEFAULT_NUM_OF_THREADS);
    }

    /**
     * numOfThreads is passed to ConnectionPool as its idle-connection limit, with idle connections
     * kept alive for five minutes.
     */
    public RESTClient(String name, URL url, int numOfThreads) throws GeneralSecurityException {

        this.name = name;
        this.baseURL = url;

        //init connection pool
        this.connectionPool = new ConnectionPool(numOfThreads, 5, TimeUnit.MINUTES);

        //init client
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(this.connectionPool)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .connectTimeout(15000, TimeUnit.MILLISECONDS);

        // Only the two host values checked in shouldMakeConnectionUnsafe lead to the adapter call.
        if (this.shouldMakeConnectionUnsafe())
            UnsafeURLConnectionAdapter.makeUnsafe(builder);

        this.client = builder.build();
    }

    public URL getBaseURL(){
        return baseURL;
    }

    /**
     * Failures while building the call are caught here, and MalformedURLException is an
     * IOException. So they reach flagsHandler.onError with a null response, as transport failures
     * do.
     */
    public void performAsyncRequest(Request requestProtocol, final Request.Handler flagsHandler) throws MalformedURLException{

        try {
            Call call = getCall(requestProtocol);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    flagsHandler.onError(new RequestError(e), null);
                }

                @Override
                public void onResponse(Call call, io.rollout.okhttp3.Response response) throws IOException {
                    // The body bytes are read before the status check, so the error path also
                    // carries the full response.
                    Response localResponse = new Response(response.code(), response.headers().toMultimap(), response.body().bytes());
                    // isSuccessful holds for codes 200–299, so a 404, for example, goes to onError
                    // with the wrapped response.
                    if (!response.isSuccessful()) {
                        flagsHandler.onError(new RequestError("Network request failed. Got Status " + response.code(), localResponse), localResponse);
                        return;
                    }

                    flagsHandler.onResponse(localResponse);
                }
            });

        }
        catch (GeneralSecurityException e) {
            flagsHandler.onError(new RequestError(e), null);
        }
        catch (IOException e) {
            flagsHandler.onError(new RequestError(e), null);
        }
    }

    /**
     * Blocks on the calling thread until the response arrives, then throws RequestError for any
     * non-2xx status.
     */
    public Response performRequest(Request requestProtocol) throws IOException, GeneralSecurityException {

        Call call = getCall(requestProtocol);

        io.rollout.okhttp3.Response response = call.execute();
        Response localResponse = new Response(response.code(), response.headers().toMultimap(), response.body().bytes());
        if (!response.isSuccessful())
            throw new RequestError("Network request failed. Got Status " + response.code(), localResponse);

        return localResponse;
    }

    private Call getCall(Request requestProtocol) throws GeneralSecurityException, IOException {

        URL actualURL = new URL(this.getBaseURL().toString() + requestProtocol.getPath());
        HttpUrl.Builder httpBuilder = HttpUrl.get(actualURL).newBuilder();
        Map<String, String> requestProperties = requestProtocol.getRequestProperties();
        Set<String> headersSet = requestProperties.keySet();
        // Request properties become query parameters, not HTTP headers. For example, {"k":"v"}
        // adds ?k=v.
        for (String header : headersSet) {
            httpBuilder.addQueryParameter(header, requestProperties.get(header));
        }

        RequestBody body = null;
        // Non-POST methods get a null body.
        if (requestProtocol.getMethod().compareTo(Request.Method.POST) == 0)
            body = RequestBody.create(JSON, requestProtocol.getBodyContent());

        io.rollout.okhttp3.Request httpRequest = new io.rollout.okhttp3.Request.Builder()
                .method(requestProtocol.getMethod().toString(), body)
                .url(httpBuilder.build())
                .build();

        return this.client.newCall(httpRequest);
    }

    private boolean shouldMakeConnectionUnsafe() {

        // A URL with no host returns false here.
        String host = getBaseURL().getHost();
        if (host == null)
            return false;

        if (host.equalsIgnoreCase("localhost.vendor.example") || host.equals("10.0.2.2"))
            return true;

        return false;
    }
}
