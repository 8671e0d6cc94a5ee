/*
 * Sends fire-and-forget analytics events as query parameters of an asynchronous request to
 * baseURL. The parameters are the device properties plus version, category, action, label and
 * value. Nothing is sent until setBaseURL has been given a non-null value, and responses, errors
 * and exceptions are all ignored.
 */
package io.rollout.reporting;

import io.rollout.networking.RESTClient;
import io.rollout.networking.Request;
import io.rollout.networking.RequestBuilder;
import io.rollout.networking.RequestError;
import io.rollout.networking.Response;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DeviceAnalytics {
    private DeviceProperties deviceProperties;
    private String baseURL;
    private String versionId;


    public DeviceAnalytics(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getBaseURL() {
        return this.baseURL;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getVersionId() {
        return this.versionId;
    }

    public void reportAnalytic(String category, String action, String label, String value) {
        // Without a base URL the event is dropped silently.
        if (baseURL == null) {
            return;
        }

        try {
            // Copying keeps the added keys out of the device properties' own map; event keys
            // overwrite device properties with the same name.
            Map<String, String> queryParameters = new HashMap<>(deviceProperties.getAllProperties());
            // A placeholder is used when the base URL is set but the version is not.
            queryParameters.put("version_id", versionId == null ? "unknown_version_id_base_url_exists" : versionId);
            queryParameters.put("label", label);
            queryParameters.put("action", action);
            queryParameters.put("category", category);
            queryParameters.put("value", value);

            Request request = new RequestBuilder().withQueryParameters(queryParameters).build();

            // A new client is built for each event.
            RESTClient client = new RESTClient("DeviceAnalyticsClient", new URL(baseURL), 1);
            client.performAsyncRequest(request, new Request.Handler() {
                @Override
                public void onResponse(Response response) {
                    // Pass
                }

                @Override
                public void onError(RequestError error, Response response) {
                    // Pass
                }
            });
        } catch (Exception e) {
            // Pass
        }

    }
}
