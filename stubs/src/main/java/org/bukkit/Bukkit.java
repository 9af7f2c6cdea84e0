// Stand-in for Bukkit's static facade, not the real API.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {

	static Server server;

	private Bukkit() {
	}

	public static Collection<? extends Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static Player getPlayer(UUID id) {
		return server.getPlayer(id);
	}

	public static int getMaxPlayers() {
		// Fixed at 20 in this stub, unlike Bukkit, which returns the server's configured player
		// limit.
		return 20;
	}

	public static boolean dispatchCommand(CommandSender sender, String line) {
		return server.dispatchCommand(sender, line);
	}

	public static CommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	public static List<World> getWorlds() {
		return server.getWorlds();
	}

	public static boolean isPrimaryThread() {
		return server.isPrimaryThread();
	}

	public static Server getScheduler() {
		return server;
	}

	public static Server getGlobalRegionScheduler() {
		return server;
	}

	public static Server getAsyncScheduler() {
		return server;
	}
}
