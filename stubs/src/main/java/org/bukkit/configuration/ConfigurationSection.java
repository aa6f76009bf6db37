// Stand-in for the Bukkit API.
package org.bukkit.configuration;

import java.util.*;

// Nested maps, walked by dotted paths
@SuppressWarnings("unchecked")
public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    private Object get(String path) {
        Object node = map;
        for (String key : path.split("\\.")) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        return node;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        return Objects.toString(get(path), null);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public void set(String path, Object value) {
        Map<String, Object> node = map;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            node = (Map<String, Object>) node.compute(keys[i], (key, old) -> old instanceof Map ? old : new LinkedHashMap<>());
        }
        // A null value is stored as an entry here, unlike Bukkit, which removes the key.
        node.put(keys[keys.length - 1], value);
    }

    public void createSection(String path) {
        set(path, new LinkedHashMap<>());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map section ? new ConfigurationSection(section) : null;
    }

    // Nothing asks for the deep keys
    public Set<String> getKeys(boolean deep) {
        // This is a live view of the map, where Bukkit returns a copy.
        return map.keySet();
    }
}
