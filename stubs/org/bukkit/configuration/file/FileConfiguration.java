/* Stand-in for the Bukkit API, which no registry here serves: only the members CraftyAI calls. */
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML document read with SnakeYAML; a path such as "server.id" walks the nested sections. */
public class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration(InputStream yaml) {
        Object loaded = new Yaml().load(yaml);
        // Scalar or list YAML gives an empty config here; Bukkit's YamlConfiguration throws.
        this.root = loaded instanceof Map ? (Map<?, ?>) loaded : Collections.emptyMap();
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }
}
