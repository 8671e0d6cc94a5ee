/*
 * Describes one HTTP request, with no setters: base URL, path, parameter map, method, and whether
 * it targets the cache. It converts itself into an OkHttp Request. The factories fix the pairings:
 * fromApi gives POST to the API, and fromCache gives GET to the cache.
 */
package io.rollout.networking;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import java.net.URL;
import java.util.Map;

public class URLInfo {

    private URL url;
    private String path;
    private Map<String, Object> parameters;
    private String method;
    /**
     * True only for instances made by fromCache, which are also the only GET requests.
     */
    private boolean fromCache;

    protected URLInfo(URL url, String path, Map<String, Object> parameters, String method, boolean fromCache) {
        this.url = url;
        this.path = path;
        this.method = method;
        this.parameters = parameters;
        this.fromCache = fromCache;
    }

    public static URLInfo fromApi(URL url, String path, Map<String, Object> parameters) {
        return new URLInfo(url, path, parameters, "POST", false);
    }

    public static URLInfo fromCache(URL url, String path, Map<String, Object> parameters) {
        return new URLInfo(url, path, parameters, "GET", true);
    }

    public String getMethod() {
        return this.method;
    }

    public URL getUrl() {
        return this.url;
    }

    public String getPath() {
        return this.path;
    }

    public Map<String, Object> getParameters() {
        return this.parameters;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    /**
     * POST sends the parameters as one JSON object; GET sends them as the query string, leaving
     * out null values.
     */
    public Request toRequest() {
        // The address is built by joining the URL's string form and the path, so a base ending in
        // /api with path /abc becomes .../api/abc with no slash normalisation.
        if ("POST".equals(method)) {
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                    new JSONObject(parameters).toString());
            return new Request.Builder().url(url + path).post(body).build();
        }

        // HttpUrl.get throws IllegalArgumentException if the joined string is not a valid http or
        // https URL.
        HttpUrl.Builder builder = HttpUrl.get(url + path).newBuilder();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getValue() != null) {
                builder.addQueryParameter(entry.getKey(), entry.getValue().toString());
            }
        }
        return new Request.Builder().url(builder.build()).get().build();
    }

}
