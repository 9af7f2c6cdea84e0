// Stand-in for Bukkit's Player, not the real API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

public final class Player implements OfflinePlayer, CommandSender {

	private final Server server;
	private final String name;
	private final UUID id;

	public boolean op, online, playedBefore, vanished;
	public final Map<String, Boolean> permissions = new HashMap<>();

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
		id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public UUID getUniqueId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean hasPlayedBefore() {
		return playedBefore;
	}

	public boolean isOnline() {
		return online;
	}

	public World getWorld() {
		// Always the first world in this stub, unlike Bukkit, which gives the world the player is
		// in.
		return server.getWorlds().get(0);
	}

	@Override
	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		server.print("[" + name + " title] " + title + " | " + subtitle);
	}

	/** Plays at the entity's location. */
	public void playSound(Player entity, Sound sound, float volume, float pitch) {
		server.print("[" + name + " sound] " + sound + " " + volume + " " + pitch);
	}

	public List<MetadataValue> getMetadata(String key) {
		// Only the vanished key ever has a value in this stub; Bukkit returns whatever plug-ins
		// have stored under the key.
		return key.equals("vanished") && vanished ? List.of(() -> true) : List.of();
	}

	public boolean isPermissionSet(String node) {
		return permissions.containsKey(node);
	}

	@Override
	public boolean hasPermission(String node) {
		Boolean set = permissions.get(node);
		return set != null ? set : server.permissionDefault(node, op);
	}

	/** Folia's entity scheduler. */
	public Server getScheduler() {
		return server;
	}
}
