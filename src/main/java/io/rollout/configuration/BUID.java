/*
 * Computes a build identifier once, from four device properties, and exposes it as query-string
 * parts together with a cache-relative path.
 */
package io.rollout.configuration;

import io.rollout.client.Settings;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.DeviceProperties.PropertyType;
import io.rollout.utils.MD5Generator;

import java.util.HashMap;
import java.util.Map;

/**
 * Identifies the build: an MD5 of the platform, key, lib and API version.
 */
public class BUID {
    private static final PropertyType[] buidPropertyTypes = new PropertyType[] {
            PropertyType.PLATFORM,
            PropertyType.APP_KEY,
            PropertyType.LIB,
            PropertyType.API_VERSION
    };

    private final Settings settings;
    private final String value;

    public BUID(DeviceProperties deviceProperties, Settings settings) {
        this.settings = settings;
        // Hashed only here, so later changes to the device properties never alter value.
        this.value = MD5Generator.createMD5FromObjects(deviceProperties.getAllProperties(), buidPropertyTypes);
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> getQueryStringParts() {
        Map<String, String> parts = new HashMap<>();
        parts.put(PropertyType.BUID.toString(), value);
        // Key "k" with value "v" gives "k/v".
        parts.put(PropertyType.CACHE_MISS_RELATIVE_URL.toString(), settings.getRoxKey() + "/" + value);
        return parts;
    }
}
