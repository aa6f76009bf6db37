// Stand-in for the Bukkit API.
package org.bukkit.event.player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {
    /**
     * Fixed here, whereas Bukkit's event has setMessage so listeners can change it.
     */
    private final String message;

    public PlayerCommandPreprocessEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
