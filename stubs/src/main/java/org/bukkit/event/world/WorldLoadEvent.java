// Stand-in for Bukkit's WorldLoadEvent, not the real API.
package org.bukkit.event.world;

import org.bukkit.World;

public final class WorldLoadEvent {

	private final World world;

	public WorldLoadEvent(World world) {
		this.world = world;
	}

	public World getWorld() {
		return world;
	}
}
