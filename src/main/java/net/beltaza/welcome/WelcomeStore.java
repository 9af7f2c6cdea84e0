package net.beltaza.welcome;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.beltaza.welcome.lib.platform.Scheduler;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * What the plugin remembers of each player (under players.UUID) and of the server, kept as the YAML
 * document of the storage file. Every change is written off the server thread; the lock keeps those
 * writes and the seed in step with the events.
 */
final class WelcomeStore {

	private final WelcomePlugin plugin;
	private final File storage;
	private final YamlConfiguration data = new YamlConfiguration();

	WelcomeStore(WelcomePlugin plugin, File storage) {
		this.plugin = plugin;
		this.storage = storage;
	}

	/**
	 * One player's record; known() is false for a stranger.
	 */
	record Entry(ConfigurationSection saved) {

		boolean known() {
			return joins() > 0;
		}

		String name() {
			return saved.getString("name", "");
		}

		int joins() {
			return saved.getInt("joins", 0);
		}

		int number() {
			return saved.getInt("number", 0);
		}

		long firstJoin() {
			return saved.getLong("first-join", 0);
		}

		long lastJoin() {
			return saved.getLong("last-join", 0);
		}
	}

	synchronized void load() {
		if (!storage.exists()) {
			return;
		}
		try {
			data.load(storage);
		} catch (IOException | InvalidConfigurationException broken) {
			plugin.getLogger().severe(storage.getName() + " could not be read: " + broken.getMessage());
		}
	}

	/**
	 * The final write, on the calling thread.
	 */
	void shutdown() {
		write();
	}

	private void save() {
		Scheduler.async(plugin, this::write);
	}

	private synchronized void write() {
		try {
			data.save(storage);
		} catch (IOException failed) {
			plugin.getLogger().severe(storage.getName() + " could not be written: " + failed.getMessage());
		}
	}

	/**
	 * Never null: a stranger gets an empty entry.
	 */
	synchronized Entry get(UUID uuid) {
		ConfigurationSection saved = data.getConfigurationSection("players." + uuid);
		return new Entry(saved != null ? saved : new YamlConfiguration());
	}

	/**
	 * Sets one value of the player's entry and keeps his current name; put also saves.
	 */
	private void set(UUID uuid, String name, String key, Object value) {
		data.set("players." + uuid + ".name", name);
		data.set("players." + uuid + "." + key, value);
	}

	private void put(UUID uuid, String name, String key, Object value) {
		set(uuid, name, key, value);
		save();
	}

	private boolean flag(UUID uuid, String key) {
		return data.getBoolean("players." + uuid + "." + key, false);
	}

	/**
	 * Counts the join; a first join gets the next number.
	 */
	synchronized Entry joined(UUID uuid, String name, boolean firstJoin) {
		long now = System.currentTimeMillis();
		data.set("total-joins", totalJoins() + 1);
		set(uuid, name, "joins", get(uuid).joins() + 1);
		set(uuid, name, "last-join", now);
		if (firstJoin) {
			data.set("registered", registered() + 1);
			set(uuid, name, "number", registered());
			set(uuid, name, "first-join", now);
		}
		save();
		return get(uuid);
	}

	/**
	 * Raises registered to the number of players the server already knows.
	 */
	synchronized void seed(int known) {
		if (known > registered()) {
			data.set("registered", known);
			save();
		}
	}

	synchronized void noteOnline(int online) {
		if (online > record()) {
			data.set("record", online);
			save();
		}
	}

	synchronized void left(UUID uuid, String name) {
		put(uuid, name, "last-quit", System.currentTimeMillis());
	}

	synchronized boolean hasGift(UUID uuid) {
		return flag(uuid, "gift");
	}

	synchronized void setGift(UUID uuid, String name, boolean gift) {
		put(uuid, name, "gift", gift);
	}

	synchronized boolean wasWelcomed(UUID uuid) {
		return flag(uuid, "welcomed");
	}

	synchronized void setWelcomed(UUID uuid, String name) {
		put(uuid, name, "welcomed", true);
	}

	synchronized boolean hidden(UUID uuid) {
		return flag(uuid, "hidden");
	}

	synchronized boolean silent(UUID uuid) {
		return flag(uuid, "silent");
	}

	/**
	 * @return The new value of the player's hidden or silent, turned over.
	 */
	synchronized boolean switchFlag(UUID uuid, String name, String key) {
		put(uuid, name, key, !flag(uuid, key));
		return flag(uuid, key);
	}

	/**
	 * @return The entry of the player with that name, ignoring case, or null.
	 */
	synchronized Entry byName(String name) {
		ConfigurationSection players = data.getConfigurationSection("players");
		return players == null ? null : players.getKeys(false).stream()
				.map(uuid -> new Entry(players.getConfigurationSection(uuid)))
				.filter(entry -> entry.name().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	synchronized int totalJoins() {
		return data.getInt("total-joins", 0);
	}

	synchronized int record() {
		return data.getInt("record", 0);
	}

	synchronized int registered() {
		return data.getInt("registered", 0);
	}
}
