/*
 * Turns SDK state into request descriptions for two exchanges: fetching configuration, and sending
 * the app's current flags and custom properties as state. Each exchange runs in two steps. A
 * prepare method gathers a parameter map from device properties, the optional dev-mode secret, and
 * either the BUID query parts or serialized flags and properties. A build method then turns that
 * map into a URLInfo aimed at the environment's API address (POST) or CDN address (GET). The state
 * build methods read the APP_KEY and STATE_MD5 entries, and in this code only
 * prepareSendStateParameters adds STATE_MD5.
 */
package io.rollout.networking;

import io.rollout.client.IEnvironment;
import io.rollout.configuration.BUID;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FlagSerializer;
import io.rollout.logging.Logging;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.DeviceProperties.PropertyType;
import io.rollout.utils.MD5Generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLBuilder {

    private IEnvironment environment;
    private BUID buid;
    private DeviceProperties deviceProperties;
    private FeatureFlagsRepository featureFlagsRepository;
    private CustomPropertiesRepository customPropertiesRepository;

    /**
     * Chooses how state is serialized: when true, custom properties leave out the legacy "type"
     * field and flags use the FlagSerializer's new-platform form.
     */
    private boolean useNewPlatform;

    /**
     * Keys copied into the state POST body. APP_KEY is absent because it already forms the first
     * path segment (see stateKey).
     */
    private static PropertyType[] statePropertyTypes = new PropertyType[] {
            PropertyType.PLATFORM,
            PropertyType.CUSTOM_PROPERTIES,
            PropertyType.FEATURE_FLAGS,
            PropertyType.DEV_MODE_SECRET
    };

    /**
     * Keys that feed the state MD5. Unlike the body keys, APP_KEY is included here, so the app key
     * takes part in the hash.
     */
    private static PropertyType[] md5PropertyTypes = new PropertyType[] {
            PropertyType.PLATFORM,
            PropertyType.APP_KEY,
            PropertyType.CUSTOM_PROPERTIES,
            PropertyType.FEATURE_FLAGS,
            PropertyType.DEV_MODE_SECRET
    };

    public URLBuilder(BUID buid,
                      DeviceProperties deviceProps,
                      IEnvironment environment,
                      FeatureFlagsRepository flagsRepo,
                      CustomPropertiesRepository customPropsRepo) {
        this(buid, deviceProps, environment, flagsRepo, customPropsRepo, false);
    }

    public URLBuilder(BUID buid,
                      DeviceProperties deviceProps,
                      IEnvironment environment,
                      FeatureFlagsRepository flagsRepo,
                      CustomPropertiesRepository customPropsRepo,
                      boolean useNewPlatform) {
        this.environment = environment;
        this.buid = buid;
        this.deviceProperties = deviceProps;
        this.featureFlagsRepository = flagsRepo;
        this.customPropertiesRepository = customPropsRepo;
        this.useNewPlatform = useNewPlatform;
    }

    /**
     * Base map shared by both prepare methods: device query-string parts, plus DEV_MODE_SECRET
     * when the ROX_DEV_MODE_SECRET system property is set. A new HashMap is built on each call, so
     * callers can add entries to it.
     */
    private Map<String, Object> defaultParameters() {
        Map<String, Object> map = new HashMap<>();
        map.putAll(deviceProperties.getQueryStringParts());

        String secretKey = System.getProperty("ROX_DEV_MODE_SECRET");
        if (secretKey != null) {
            map.put(PropertyType.DEV_MODE_SECRET.toString(), secretKey);
        }

        return map;
    }

    // http POST
    public URLInfo buildForAPI(Map<String, Object> parameters) {
        // The relative path comes from the CACHE_MISS_RELATIVE_URL entry and is joined after a
        // slash, while the whole parameter map becomes the POST body.
        Object path = parameters.get(PropertyType.CACHE_MISS_RELATIVE_URL.toString());
        return URLInfo.fromApi(
                environment.getConfigApiURL(),
                "/" + path,
                parameters
        );
    }

    // http GET CDN
    public URLInfo buildForCaching(Map<String, Object> parameters) {
        // The CDN request carries only four query values. Three are taken from the prepared map
        // under new names, and the fourth is the running JVM's java.version. URLInfo.toRequest
        // drops any of them that are null.
        Map<String, Object> map = new HashMap<>();
        map.put(PropertyType.DISTINCT_ID.toString(), parameters.get(PropertyType.DISTINCT_ID.toString()));
        map.put("realPlatform", parameters.get(PropertyType.PLATFORM.toString()));
        map.put("sdkVersion", parameters.get(PropertyType.LIB.toString()));
        map.put("platformVersion", System.getProperty("java.version"));

        Object path = parameters.get(PropertyType.CACHE_MISS_RELATIVE_URL.toString());
        return URLInfo.fromCache(
                environment.getConfigCDNURL(),
                "/" + path,
                map
        );
    }

    /**
     * Configuration parameters are the default map overlaid with the BUID's query parts, so a BUID
     * key replaces a device key of the same name.
     */
    public Map<String, Object> prepareConfigurationParameters() {
        Map<String, Object> map;

        map = defaultParameters();
        map.putAll(buid.getQueryStringParts());

        return map;
    }

    /**
     * Path key in the form appKey/stateMd5; for example, app key k1 and hash abc give k1/abc. Both
     * state URLs use it, so the CDN and the API address the same state.
     */
    private static String stateKey(Map<String, Object> parameters) {
        return parameters.get(PropertyType.APP_KEY.toString())
                  + "/"
                  + parameters.get(PropertyType.STATE_MD5.toString());
    }

    public URLInfo buildStateForCaching(Map<String, Object> parameters) {
        // The CDN state lookup is a GET with no query values, so the state is identified by the
        // path alone.
        HashMap<String, Object> map = new HashMap<>();

        return URLInfo.fromCache(
                environment.sendStateCDNURL(),
                "/" + stateKey(parameters),
                map
        );
    }

    public URLInfo buildStateForApi(Map<String, Object> parameters) {
        Map<String, Object> map = new HashMap<>();

        // Only non-null entries among statePropertyTypes are copied, so DEV_MODE_SECRET is sent
        // only when the system property was set.
        for (PropertyType prop : statePropertyTypes) {
            String name = prop.toString();
            Object value = parameters.get(name);

            if (value != null) {
                map.put(name, value);
            }
        }

        return URLInfo.fromApi(
                environment.sendStateApiURL(),
                "/" + stateKey(parameters),
                map
        );
    }

    /**
     * Order matters here. The flag and property arrays must be in the map before the MD5 is
     * computed over md5PropertyTypes, and STATE_MD5 is put last, after hashing.
     */
    public Map<String, Object> prepareSendStateParameters() {
        Map<String, Object> map = defaultParameters();

        map.put(
                PropertyType.FEATURE_FLAGS.toString(),
                featureFlagsJson(useNewPlatform)
        );
        map.put(
                PropertyType.CUSTOM_PROPERTIES.toString(),
                customPropertiesJson(useNewPlatform)
        );

        String md5 = MD5Generator.createMD5FromObjects(map, md5PropertyTypes);
        map.put(PropertyType.STATE_MD5.toString(), md5);

        return map;
    }

    private JSONArray customPropertiesJson(boolean useNewPlatform) {
        List<CustomProperty> list = new ArrayList<>(customPropertiesRepository.getAllProperties().values());

        // Sorting by name gives a stable order, so the same set of properties serializes to the
        // same array and therefore feeds the same input to the MD5.
        Collections.sort(list, new Comparator<CustomProperty>() {
            @Override
            public int compare(CustomProperty custom, CustomProperty another) {
                return custom.getName().compareTo(another.getName());
            }
        });

        JSONArray jsonArray = new JSONArray();

        try {
            for (CustomProperty property : list) {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("name", property.getName());

                // The legacy platform also gets the lowercase type text; for example, INT gives
                // type "int" next to externalType "Number". The new platform gets only
                // externalType.
                if (!useNewPlatform) {
                    jsonObject.put("type", property.getType().toString());
                }

                jsonObject.put("externalType", property.getExternalType());

                jsonArray.put(jsonObject);
            }
        } catch (JSONException ex) {
            Logging.getLogger().error("Failed to serialize custom properties: ", ex);
        }

        return jsonArray;
    }

    private JSONArray featureFlagsJson(boolean useNewPlatform) {
        // Flag names are sorted, so the array order, and with it the MD5 input, does not depend on
        // the repository's iteration order.
        String[] array = Collections.list(featureFlagsRepository.getAllFlags().keys()).toArray(new String[]{});
        Arrays.sort(array);

        JSONArray jsonArray = new JSONArray();
        FlagSerializer serializer = new FlagSerializer();

        try {
            for (final String key : array) {
                // Each flag is looked up again by name and serialized in the format chosen by
                // useNewPlatform. A JSONException stops the loop and leaves the earlier flags in
                // the array.
                jsonArray.put(serializer.serialize(featureFlagsRepository.getFeatureFlagByName(key), useNewPlatform));
            }
        } catch (JSONException ex) {
            Logging.getLogger().error("Failed to serialize Feature Flags: ", ex);
        }

        return jsonArray;
    }

}
