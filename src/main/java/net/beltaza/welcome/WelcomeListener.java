package net.beltaza.welcome;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Join and quit go to arrived and left, without the vanilla line while hide-vanilla-messages is on;
 * a world loaded later gets the advancements rule.
 */
final class WelcomeListener implements Listener {

	private final WelcomePlugin plugin;

	WelcomeListener(WelcomePlugin plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		boolean hide = plugin.hideVanilla();
		if (hide) {
			event.setJoinMessage(null);
		}
		plugin.arrived(event.getPlayer(), hide);
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		if (plugin.hideVanilla()) {
			event.setQuitMessage(null);
		}
		plugin.left(event.getPlayer());
	}

	@EventHandler
	public void onWorldLoad(WorldLoadEvent event) {
		String mode = plugin.advancementMode();
		if (mode.equals("hide") || mode.equals("show")) {
			plugin.applyAdvancementRule(event.getWorld(), mode.equals("show"));
		}
	}
}
