// Stand-in for the Bukkit API.
package org.bukkit;

import org.bukkit.command.Command;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

// The server is its own plug-in manager and scheduler here
public interface Server {
    default Server getPluginManager() {
        return this;
    }

    default Server getScheduler() {
        return this;
    }

    Command getPluginCommand(String name);

    void registerEvents(Listener listener, JavaPlugin plugin);

    BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks);
}
