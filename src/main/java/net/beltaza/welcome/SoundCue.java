package net.beltaza.welcome;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * A sound with its volume and pitch, or silence when none is set.
 */
final class SoundCue {

	private static final SoundCue SILENT = new SoundCue(null, 1, 1);

	private final Sound sound;
	private final float volume;
	private final float pitch;

	private SoundCue(Sound sound, float volume, float pitch) {
		this.sound = sound;
		this.volume = volume;
		this.pitch = pitch;
	}

	static SoundCue silent() {
		return SILENT;
	}

	/**
	 * Reads name, volume and pitch; a name that is no sound warns with the path and stays silent.
	 */
	static SoundCue from(ConfigurationSection section, String path, Logger logger) {
		String name = section == null ? "" : section.getString("name", "").trim();
		if (name.isEmpty()) {
			return SILENT;
		}
		try {
			return new SoundCue(Sound.valueOf(name.toUpperCase(Locale.ROOT)),
					(float) section.getDouble("volume", 1), (float) section.getDouble("pitch", 1));
		} catch (IllegalArgumentException unknown) {
			logger.warning(path + ".name: there is no sound called " + name + " - it stays silent.");
			return SILENT;
		}
	}

	boolean silentCue() {
		return sound == null;
	}

	void play(Player player) {
		if (sound != null) {
			player.playSound(player, sound, volume, pitch);
		}
	}
}
