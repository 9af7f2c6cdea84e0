// Stand-in for Bukkit's World, not the real API.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public final class World {

	private final String name;
	private final Map<GameRule<?>, Object> rules = new HashMap<>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unchecked")
	public <T> T getGameRuleValue(GameRule<T> rule) {
		return (T) rules.getOrDefault(rule, rule.vanilla);
	}

	/**
	 * Unlike Bukkit, this returns nothing and accepts any value without checks.
	 */
	public <T> void setGameRule(GameRule<T> rule, T value) {
		rules.put(rule, value);
	}
}
