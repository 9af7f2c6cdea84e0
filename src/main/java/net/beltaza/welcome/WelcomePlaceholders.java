/*
 * Answers %skwelcome_...% requests for PlaceholderAPI from WelcomeStore. total, registered and
 * record are server-wide and need no player. joins, number, first and last read the player's
 * stored entry, with dates formatted by plugin.when. An unknown name gives null.
 */
package net.beltaza.welcome;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * %skwelcome_X%: joins, number, first and last of the player's entry; total, registered and record
 * of the server.
 */
final class WelcomePlaceholders extends PlaceholderExpansion {

	private final WelcomePlugin plugin;

	WelcomePlaceholders(WelcomePlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public String getIdentifier() {
		return "skwelcome";
	}

	@Override
	public String getAuthor() {
		return "beltaza";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public String onRequest(OfflinePlayer player, String params) {
		WelcomeStore store = plugin.store();
		switch (params) {
			case "total":
				return String.valueOf(store.totalJoins());
			case "registered":
				return String.valueOf(store.registered());
			case "record":
				return String.valueOf(store.record());
			default:
				break;
		}
		// Server-wide names are already answered, so a missing player only blocks the per-player
		// names.
		if (player == null) {
			return null;
		}
		// A stranger's entry reads as 0 joins and number 0.
		WelcomeStore.Entry entry = store.get(player.getUniqueId());
		return switch (params) {
			case "joins" -> String.valueOf(entry.joins());
			case "number" -> String.valueOf(entry.number());
			case "first" -> plugin.when(entry.firstJoin());
			case "last" -> plugin.when(entry.lastJoin());
			default -> null;
		};
	}
}
