// Stand-in for Bukkit's GameRule, not the real API.
package org.bukkit;

public final class GameRule<T> {

	public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>(true);

	final T vanilla;

	private GameRule(T vanilla) {
		this.vanilla = vanilla;
	}
}
