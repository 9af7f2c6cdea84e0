/*
 * Builds the chat line, console line, title, title timings, start delay and sound that one
 * configuration section sets for a given player. load picks the first entry under groups whose
 * permission the player passes through Perms.has. It then reads each key from that group, and from
 * the section itself where the group lacks it, so a group only needs the keys that differ. A
 * missing section gives a shared empty value with timings 10, 70 and 20 and a delay of 0.
 */
package net.beltaza.welcome;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The lines, title and sound of a section. Under groups, the first group whose permission the
 * player holds is read first, falling back to the section's own keys.
 */
record Arrival(String message, String console, String titleText, String titleSubtitle,
		int fadeIn, int stay, int fadeOut, int delayTicks, SoundCue sound) {

	private static final Arrival EMPTY = new Arrival("", "", "", "", 10, 70, 20, 0, SoundCue.silent());

	static Arrival load(ConfigurationSection section, Player player, boolean strict, String path, Logger logger) {
		if (section == null) {
			return EMPTY;
		}
		ConfigurationSection read = section;
		ConfigurationSection groups = section.getConfigurationSection("groups");
		if (groups != null) {
			for (String name : groups.getKeys(false)) {
				ConfigurationSection group = groups.getConfigurationSection(name);
				// A group with a blank permission never matches, because Perms.has rejects an
				// empty node.
				if (group != null && Perms.has(player, group.getString("permission", "").trim(), strict)) {
					read = group;
					break;
				}
			}
		}
		// A group's sound section replaces the section's sound as a whole, while the text and
		// number keys fall back one at a time.
		ConfigurationSection sound = read.getConfigurationSection("sound");
		return new Arrival(text(read, section, "message"), text(read, section, "console"),
				text(read, section, "title.text"), text(read, section, "title.subtitle"),
				number(read, section, "title.fade-in", 10), number(read, section, "title.stay", 70),
				number(read, section, "title.fade-out", 20), number(read, section, "delay-ticks", 0),
				SoundCue.from(sound != null ? sound : section.getConfigurationSection("sound"), path + ".sound", logger));
	}

	private static String text(ConfigurationSection read, ConfigurationSection section, String key) {
		return read.getString(key, section.getString(key, ""));
	}

	private static int number(ConfigurationSection read, ConfigurationSection section, String key, int def) {
		return read.getInt(key, section.getInt(key, def));
	}

	boolean hasMessage() {
		return !message.isEmpty();
	}

	boolean hasTitle() {
		return !titleText.isEmpty();
	}
}
