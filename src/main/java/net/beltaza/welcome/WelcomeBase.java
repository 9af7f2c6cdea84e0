package net.beltaza.welcome;

import java.util.Map;

import net.beltaza.welcome.lib.config.Settings;
import net.beltaza.welcome.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads settings.yml, then hands over to start; stop runs on disable.
 */
public abstract class WelcomeBase extends JavaPlugin {

	private final Settings settings = new Settings(this);

	@Override
	public final void onEnable() {
		settings.load(false);
		start();
	}

	@Override
	public final void onDisable() {
		stop();
	}

	protected abstract void start();

	protected abstract void stop();

	public Settings config() {
		return settings;
	}

	public String prefix() {
		return settings.yaml().getString("prefix", "");
	}

	/**
	 * Sends messages.key with the prefix and the values filled in; an empty line sends nothing.
	 */
	public void message(CommandSender to, String key, Map<String, String> values) {
		String line = settings.yaml().getString("messages." + key, "");
		if (line.isEmpty()) {
			return;
		}
		to.sendMessage(Text.chat(Text.apply(prefix() + line, values)));
	}
}
