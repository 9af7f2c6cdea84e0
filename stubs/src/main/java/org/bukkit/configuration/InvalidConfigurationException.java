// Stand-in for Bukkit's InvalidConfigurationException, not the real API.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

	public InvalidConfigurationException(String message) {
		super(message);
	}
}
