/*
 * Handles /login. It rejects non-players, unregistered or already authenticated players, and any
 * argument count other than one. It then checks the password against the stored value, and on a
 * match it authenticates the player and stores a fresh hash together with the current IP.
 */
package org.bratemex.auth;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {
    private final BratemexAuth plugin;

    public LoginCommand(BratemexAuth plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPrefix() + ChatColor.RED + "Only players can use this command!");
            return true;
        }

        Player player = (Player) sender;

        if (!plugin.isRegistered(player.getUniqueId())) {
            player.sendMessage(plugin.getPrefix() + ChatColor.RED + "You are not registered! Use /register <password>");
            return true;
        }

        if (plugin.isAuthenticated(player.getUniqueId())) {
            player.sendMessage(plugin.getPrefix() + ChatColor.RED + "You are already logged in!");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(plugin.getPrefix() + ChatColor.RED + "Usage: /login <password>");
            return true;
        }

        // Cannot be null here, because isRegistered has just confirmed this key exists.
        String storedPassword = plugin.getPlayerData().getString("players." + player.getUniqueId() + ".password");
        String hashedPassword = plugin.hashPassword(args[0], storedPassword);
        // A password stored plainly, before hashing, is hashed at login
        if (hashedPassword.equals(storedPassword) || !storedPassword.contains("$") && args[0].equals(storedPassword)) {
            plugin.setAuthenticated(player.getUniqueId());
            String ip = player.getAddress().getAddress().getHostAddress();
            // For an already hashed password this writes back the same string; the main effect is
            // refreshing the IP used for automatic login on join.
            plugin.updatePlayerData(player.getUniqueId(), hashedPassword, ip);
            player.sendMessage(plugin.getPrefix() + ChatColor.GREEN + "Successfully logged in!");
        } else {
            player.sendMessage(plugin.getPrefix() + ChatColor.RED + "Incorrect password!");
        }

        return true;
    }
}
