package net.beltaza.welcome.lib.config;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Writes the shipped settings.yml when the data folder has none, and parses it.
 */
public final class Settings {

	private final JavaPlugin plugin;
	private ConfigurationSection yaml = new YamlConfiguration();

	public Settings(JavaPlugin plugin) {
		this.plugin = plugin;
	}

	public ConfigurationSection yaml() {
		return yaml;
	}

	/**
	 * On a broken file a reload keeps the settings in force, while a start goes on with empty ones,
	 * so the code's defaults apply.
	 */
	public void load(boolean reload) {
		File file = new File(plugin.getDataFolder(), "settings.yml");
		if (!file.exists()) {
			plugin.saveResource("settings.yml", false);
		}
		YamlConfiguration fresh = new YamlConfiguration();
		try {
			fresh.load(file);
		} catch (IOException | InvalidConfigurationException broken) {
			plugin.getLogger().severe("settings.yml could not be read: " + broken.getMessage()
					+ (reload ? " - the settings in force stay." : " - going on with the defaults."));
			if (reload) {
				return;
			}
		}
		yaml = fresh;
	}
}
