package net.beltaza.welcome.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chooses where the player data lives: the YAML file that the storage section names in the data folder.
 */
public final class StorageFactory {

	private StorageFactory() {
	}

	public static File create(JavaPlugin plugin, ConfigurationSection section) {
		return new File(plugin.getDataFolder(), section == null ? "players.yml" : section.getString("file", "players.yml"));
	}
}
