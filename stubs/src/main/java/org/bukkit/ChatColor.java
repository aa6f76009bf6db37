// Stand-in for the Bukkit API.
package org.bukkit;

public enum ChatColor {
    AQUA, GRAY, GREEN, RED, WHITE, YELLOW;

    @Override
    public String toString() {
        return "\u00A7" + "b7acfe".charAt(ordinal());
    }
}
