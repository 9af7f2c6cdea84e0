// Stand-in for PlaceholderAPI's PlaceholderExpansion, not the real one.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

	public abstract String getIdentifier();

	public abstract String getAuthor();

	public abstract String getVersion();

	public String onRequest(OfflinePlayer player, String params) {
		return null;
	}

	/** Replaces an expansion registered under the same identifier. */
	public boolean register() {
		PlaceholderAPI.EXPANSIONS.put(getIdentifier().toLowerCase(), this);
		return true;
	}

	public boolean unregister() {
		return PlaceholderAPI.EXPANSIONS.remove(getIdentifier().toLowerCase(), this);
	}
}
