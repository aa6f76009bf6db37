// Stand-in for the Bukkit API.
package org.bukkit.event.block;

import org.bukkit.event.player.PlayerEvent;

public class BlockPlaceEvent extends PlayerEvent {
}
