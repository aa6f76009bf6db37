// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<String, Object> map) {
        super(map);
    }

    public void save(File file) throws IOException {
        // Missing parent folders make this throw, unlike Bukkit, which creates them first.
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            new Yaml().dump(map, writer);
        }
    }
}
