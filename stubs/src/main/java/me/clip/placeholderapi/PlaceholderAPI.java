// Stand-in for PlaceholderAPI's PlaceholderAPI, not the real one.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {

	public static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

	private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

	private PlaceholderAPI() {
	}

	/** Unknown placeholders, and those whose expansion answers null, stay as they are. */
	public static String setPlaceholders(Player player, String text) {
		return PLACEHOLDER.matcher(text).replaceAll(found -> {
			PlaceholderExpansion expansion = EXPANSIONS.get(found.group(1).toLowerCase());
			String value = expansion == null ? null : expansion.onRequest(player, found.group(2));
			return Matcher.quoteReplacement(value == null ? found.group() : value);
		});
	}
}
