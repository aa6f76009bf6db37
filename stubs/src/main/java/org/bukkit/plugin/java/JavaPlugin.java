// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private FileConfiguration config;

    // Called by the server before onEnable
    public void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    // Copies the jar's config.yml unless one is there
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        // Without a config.yml resource Files.copy gets null and throws NullPointerException,
        // where Bukkit throws IllegalArgumentException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // No defaults from the jar's config.yml are attached here, unlike Bukkit.
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return Logger.getLogger(dataFolder.getName());
    }

    public Server getServer() {
        return server;
    }

    public Command getCommand(String name) {
        return server.getPluginCommand(name);
    }
}
