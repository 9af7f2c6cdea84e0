// Stand-in for Bukkit's ConfigurationSection, not the real API.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigurationSection {

	protected final Map<Object, Object> map;

	protected ConfigurationSection(Map<Object, Object> map) {
		this.map = map;
	}

	public Object get(String path) {
		Object at = map;
		for (String key : path.split("\\.")) {
			if (!(at instanceof Map<?, ?> section)) {
				return null;
			}
			at = section.get(key);
		}
		// Nested sections come back as raw maps in this stub, where Bukkit returns
		// ConfigurationSection objects.
		return at;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		Map<Object, Object> at = map;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(at.get(keys[i]) instanceof Map)) {
				at.put(keys[i], new LinkedHashMap<>());
			}
			at = (Map<Object, Object>) at.get(keys[i]);
		}
		at.put(keys[keys.length - 1], value);
	}

	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<>();
		// The deep flag is ignored and only top-level keys come back, unlike Bukkit, whose deep
		// listing includes nested paths.
		map.keySet().forEach(key -> keys.add(String.valueOf(key)));
		return keys;
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<Object, Object>) section) : null;
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value == null ? def : value.toString();
	}

	public boolean getBoolean(String path, boolean def) {
		return get(path) instanceof Boolean value ? value : def;
	}

	public int getInt(String path, int def) {
		return get(path) instanceof Number value ? value.intValue() : def;
	}

	public long getLong(String path, long def) {
		return get(path) instanceof Number value ? value.longValue() : def;
	}

	public double getDouble(String path, double def) {
		return get(path) instanceof Number value ? value.doubleValue() : def;
	}

	public List<String> getStringList(String path) {
		return get(path) instanceof List<?> list ? list.stream().filter(Objects::nonNull).map(String::valueOf).toList() : List.of();
	}
}
