/*
 * Passes the player and text to PlaceholderAPI.setPlaceholders and returns its result.
 */
package net.beltaza.welcome;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * Expands %...% placeholders through PlaceholderAPI.
 */
final class Papi {

	private Papi() {
	}

	static String apply(Player player, String text) {
		return PlaceholderAPI.setPlaceholders(player, text);
	}
}
