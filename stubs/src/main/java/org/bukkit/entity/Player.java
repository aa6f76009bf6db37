// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/**
 * Only three player methods are declared here, unlike Bukkit's Player, which has many more.
 */
public interface Player extends CommandSender {
    UUID getUniqueId();

    InetSocketAddress getAddress();

    void kickPlayer(String message);
}
