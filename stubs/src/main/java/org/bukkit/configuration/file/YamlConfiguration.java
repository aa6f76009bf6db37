// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    // A missing or empty file loads as an empty configuration
    public static FileConfiguration loadConfiguration(File file) {
        Map<String, Object> map = null;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            map = new Yaml().load(reader);
        } catch (IOException e) {
            // read as empty
        }
        return new FileConfiguration(map == null ? new LinkedHashMap<>() : map);
    }
}
