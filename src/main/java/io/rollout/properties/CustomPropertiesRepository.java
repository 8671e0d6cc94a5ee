/*
 * Concurrent registry of custom properties keyed by name. addCustomProperty replaces an existing
 * entry, addCustomPropertyIfNotExists keeps the first, and reset empties the registry.
 */
package io.rollout.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomPropertiesRepository {
    private final Map<String, CustomProperty> properties = new ConcurrentHashMap<>();

    public void addCustomProperty(CustomProperty property) {
        properties.put(property.getName(), property);
    }

    public void addCustomPropertyIfNotExists(CustomProperty property) {
        properties.putIfAbsent(property.getName(), property);
    }

    public CustomProperty getCustomPropertyByName(String name) {
        // ConcurrentHashMap rejects null keys, so a null name is answered with null here instead
        // of an exception.
        return name != null ? properties.get(name) : null;
    }

    public Map<String, CustomProperty> getAllProperties() {
        // Returns the live map, so later additions and reset show through it.
        return properties;
    }

    public void reset() {
        properties.clear();
    }
}
