// Stand-in for Bukkit's YamlConfiguration, not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

	public YamlConfiguration() {
		super(new LinkedHashMap<>());
	}

	public void load(File file) throws IOException, InvalidConfigurationException {
		Object root;
		try {
			root = new Yaml().load(Files.readString(file.toPath()));
		} catch (YAMLException broken) {
			throw new InvalidConfigurationException(broken.getMessage());
		}
		if (root != null && !(root instanceof Map)) {
			throw new InvalidConfigurationException("the top level of " + file + " is no map");
		}
		map.clear();
		if (root != null) {
			// Keys keep their YAML types in this stub, so a numeric key is not found by a string
			// path; Bukkit turns every key into a string.
			map.putAll((Map<?, ?>) root);
		}
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.writeString(file.toPath(), new Yaml(options).dump(map));
	}
}
