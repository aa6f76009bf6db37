/*
 * Handles /register. It rejects non-players, already registered players, any argument count other
 * than one, and passwords shorter than the configured minimum (6 by default). It then saves a
 * freshly salted hash with the player's current IP and authenticates them.
 */
package org.bratemex.auth;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {
    private final BratemexAuth plugin;

    public RegisterCommand(BratemexAuth plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPrefix() + ChatColor.RED + "Only players can use this command!");
            return true;
        }

        Player player = (Player) sender;

        if (plugin.isRegistered(player.getUniqueId())) {
            player.sendMessage(plugin.getPrefix() + ChatColor.RED + "You are already registered!");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(plugin.getPrefix() + ChatColor.RED + "Usage: /register <password>");
            return true;
        }

        String password = args[0];
        int minLength = plugin.getConfig().getInt("settings.min-password-length", 6);
        // Length counts Java chars, so with the default of 6 "abcde" is refused and "abcdef" is
        // accepted.
        if (password.length() < minLength) {
            player.sendMessage(plugin.getPrefix() + ChatColor.RED + "Password must be at least " + minLength + " characters long!");
            return true;
        }

        String ip = player.getAddress().getAddress().getHostAddress();
        // Passing null makes hashPassword draw a new random salt; the record is saved before the
        // player is marked authenticated.
        plugin.updatePlayerData(player.getUniqueId(), plugin.hashPassword(password, null), ip);
        // Also cancels the pending join-timeout kick for this player.
        plugin.setAuthenticated(player.getUniqueId());
        player.sendMessage(plugin.getPrefix() + ChatColor.GREEN + "Successfully registered!");

        return true;
    }
}
