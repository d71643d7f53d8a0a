// Stand-in for Bukkit's FileConfiguration: not Bukkit's code. Values live in nested maps whose
// paths are joined with dots; only the getters and setters the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no defaults, so a getter falls back only to the value passed to it, where Bukkit also
 * consults a defaults section.
 */
public abstract class FileConfiguration {

    protected final Map<String, Object> root = new LinkedHashMap<>();

    public abstract void save(File file) throws IOException;

    public synchronized Object get(String path) {
        Object node = root;
        // An empty path looks up the key "" here, where Bukkit returns the section itself.
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    /** A null value removes the path; a map is copied in as a section. */
    @SuppressWarnings("unchecked")
    public synchronized void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], copy(value));
        }
    }

    /** Maps get string keys, as YAML's numbered keys (1:, 2:) are read as numbers. */
    static Object copy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> section = new LinkedHashMap<>();
            map.forEach((k, v) -> section.put(String.valueOf(k), copy(v)));
            return section;
        }
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public synchronized Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(root, "", deep, keys);
        return keys;
    }

    private static void collectKeys(Map<?, ?> section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof Map<?, ?> child) {
                collectKeys(child, prefix + entry.getKey() + ".", true, keys);
            }
        }
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Null items are kept as null and any other item is turned to text, where Bukkit keeps
            // only strings and primitive wrappers.
            values.forEach(v -> list.add(v == null ? null : String.valueOf(v)));
        }
        return list;
    }
}
