/*
 * Gathers the identity values sent with requests: the app key from the settings, the fixed API
 * version, the library version and platform given at construction, and a random id per instance.
 * getAllProperties is the single source, and both the query-string view and the custom-property
 * view are built from it, so a value changed there shows in both.
 */
package io.rollout.reporting;

import io.rollout.client.Settings;
import io.rollout.properties.CustomProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * What the SDK tells the service about this device. The distinct id is random per instance.
 */
public class DeviceProperties {
    private static final String API_VERSION = "1.9.0";
    private static final String ORIGINAL_PLATFORM = "Java";

    private final Settings settings;
    private final String libVersion;
    private final String platform;
    /**
     * Created once per instance, so all requests from one instance share an id while a new
     * instance gets a different one.
     */
    private final String distinctId = UUID.randomUUID().toString();

    public DeviceProperties(Settings settings, String libVersion, String platform) {
        this.settings = settings;
        this.libVersion = libVersion;
        this.platform = platform;
    }

    /**
     * Builds a fresh mutable map on each call, so a caller may add to it without affecting later
     * calls.
     */
    public Map<String, String> getAllProperties() {
        Map<String, String> properties = new HashMap<>();
        properties.put(PropertyType.APP_KEY.toString(), settings.getRoxKey());
        properties.put(PropertyType.API_VERSION.toString(), API_VERSION);
        properties.put(PropertyType.LIB.toString(), libVersion);
        properties.put(PropertyType.PLATFORM.toString(), platform);
        properties.put(PropertyType.DISTINCT_ID.toString(), distinctId);
        return properties;
    }

    public Map<String, String> getQueryStringParts() {
        return getAllProperties();
    }

    public List<CustomProperty> getCustomProperties() {
        List<CustomProperty> properties = new ArrayList<>();
        Map<String, String> all = getAllProperties();
        // Only these three are exposed, named rox.platform, rox.lib and rox.distinct_id, because
        // the type's wire name is appended to the prefix.
        for (PropertyType type : new PropertyType[] {PropertyType.PLATFORM, PropertyType.LIB, PropertyType.DISTINCT_ID}) {
            properties.add(new CustomProperty<String>("rox." + type, CustomProperty.Type.STRING, all.get(type.toString())));
        }
        return properties;
    }

    /**
     * Always Java, whatever platform string was passed to the constructor.
     */
    public String getOriginalPlatform() {
        return ORIGINAL_PLATFORM;
    }

    public String getLibVersion() {
        return libVersion;
    }

    public String getApiVersion() {
        return API_VERSION;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public enum PropertyType {
        APP_KEY,
        API_VERSION,
        LIB,
        PLATFORM,
        DISTINCT_ID,
        BUID,
        CACHE_MISS_RELATIVE_URL,
        STATE_MD5,
        FEATURE_FLAGS,
        CUSTOM_PROPERTIES,
        DEV_MODE_SECRET;

        // The key used on the wire
        @Override
        public String toString() {
            // Locale.ROOT keeps the wire names stable: under a Turkish default locale, DISTINCT_ID
            // would otherwise lowercase with a dotless i.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
