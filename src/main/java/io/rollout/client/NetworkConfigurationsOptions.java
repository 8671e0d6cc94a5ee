/*
 * Holds six endpoint strings that the Environment constructors turn into URLs, in the same order
 * as the six-string Environment constructor, with the two Cloud entries feeding its CDN URLs.
 * Values are stored as given and nothing is parsed here. A malformed string therefore fails only
 * when an Environment is built, and a null entry becomes a null URL at that point. The fields have
 * no setters, so the set is fixed after construction.
 */
package io.rollout.client;

public class NetworkConfigurationsOptions {
    private String getConfigApiEndpoint;
    private String getConfigCloudEndpoint;
    private String sendStateApiEndpoint;
    private String sendStateCloudEndpoint;
    private String analyticsEndpoint;
    private String pushNotificationEndpoint;

    public NetworkConfigurationsOptions( String getConfigApiEndpoint
                                , String getConfigCloudEndpoint
                                , String sendStateApiEndpoint
                                , String sendStateCloudEndpoint
                                , String analyticsEndpoint
                                , String pushNotificationEndpoint
                                )
    {
        this.getConfigApiEndpoint     = getConfigApiEndpoint;
        this.getConfigCloudEndpoint   = getConfigCloudEndpoint;
        this.sendStateApiEndpoint     = sendStateApiEndpoint;
        this.sendStateCloudEndpoint   = sendStateCloudEndpoint;
        this.analyticsEndpoint        = analyticsEndpoint;
        this.pushNotificationEndpoint = pushNotificationEndpoint;
    }
    public String getGetConfigApiEndpoint(){
        return getConfigApiEndpoint;
    }
    public String getGetConfigCloudEndpoint()
    {
        return getConfigCloudEndpoint;
    }
    public String getSendStateApiEndpoint()
    {
        return sendStateApiEndpoint;
    }
    public String getSendStateCloudEndpoint()
    {
        return sendStateCloudEndpoint;
    }
    public String getAnalyticsEndpoint()
    {
        return analyticsEndpoint;
    }
    public String getPushNotificationEndpoint()
    {
        return pushNotificationEndpoint;
    }
}
