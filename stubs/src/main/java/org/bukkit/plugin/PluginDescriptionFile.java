// Stand-in for Bukkit's PluginDescriptionFile: not Bukkit's code. Reads the plugin.yml fields a
// server uses: name, main, version, author(s), commands with usage, permissions with defaults.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> yml;

    public PluginDescriptionFile(InputStream in) {
        this.yml = new Yaml().load(in);
    }

    public String getName() {
        // A missing name gives the text "null" here; Bukkit rejects such a plugin.yml.
        return String.valueOf(yml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yml.get("main"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) {
            authors.add(String.valueOf(yml.get("author")));
        }
        if (yml.get("authors") instanceof List<?> list) {
            list.forEach(a -> authors.add(String.valueOf(a)));
        }
        return authors;
    }

    /** Each command's name and usage line ("" when it has none). */
    public Map<String, String> getCommandUsages() {
        Map<String, String> usages = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((name, body) -> usages.put(String.valueOf(name).toLowerCase(),
                    body instanceof Map<?, ?> map && map.get("usage") != null ? String.valueOf(map.get("usage")) : ""));
        }
        return usages;
    }

    /** Each declared permission's default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> defaults = new LinkedHashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, body) -> defaults.put(String.valueOf(node),
                    body instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        }
        return defaults;
    }
}
