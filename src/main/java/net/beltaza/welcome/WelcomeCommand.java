/*
 * Handles /welcome and its tab completion. The lowercased first argument is matched to one of five
 * subcommands, and the sender must pass the permission node that WelcomePlugin supplies for it.
 * reload and stats also work from the console, while the others need a player. toggle and silent
 * flip a stored flag and report its new state. Every refusal goes through refuse, which sends the
 * named message and plays the error sound to a player, and still returns true so Bukkit never
 * prints the command's own usage text.
 */
package net.beltaza.welcome;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * greet [player], toggle, silent, stats [player] and reload, each behind the permission of its name;
 * an empty node lets everyone in.
 */
final class WelcomeCommand implements CommandExecutor, TabCompleter {

	private static final List<String> SUBCOMMANDS = List.of("greet", "toggle", "silent", "stats", "reload");

	private final WelcomePlugin plugin;

	WelcomeCommand(WelcomePlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// With no arguments the name is empty, which is no subcommand, so a bare /welcome gets the
		// usage message.
		String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
		if (!SUBCOMMANDS.contains(sub)) {
			return refuse(sender, "usage", Map.of());
		}
		if (!allowed(sender, sub)) {
			return refuse(sender, "no-permission", Map.of());
		}
		if (sub.equals("reload")) {
			plugin.reload();
			plugin.message(sender, "reloaded", Map.of());
			return true;
		}
		if (sub.equals("stats")) {
			return stats(sender, args);
		}
		if (!(sender instanceof Player player)) {
			return refuse(sender, "players-only", Map.of());
		}
		if (sub.equals("greet")) {
			return greet(player, args);
		}
		// Only toggle or silent get this far; toggle is stored as hidden, giving message keys such
		// as hidden-on or silent-off.
		String flag = sub.equals("toggle") ? "hidden" : "silent";
		boolean on = plugin.store().switchFlag(player.getUniqueId(), player.getName(), flag);
		plugin.message(player, flag + (on ? "-on" : "-off"), Map.of());
		return true;
	}

	private boolean greet(Player player, String[] args) {
		if (!plugin.greetingEnabled()) {
			return refuse(player, "greeting-off", Map.of());
		}
		// With a name, the window opened for that newcomer is looked up; without one, the
		// greeter's own id is passed to openFor.
		Greeting window = args.length > 1 ? plugin.greetingOf(args[1]) : plugin.openFor(player.getUniqueId());
		if (window == null) {
			return refuse(player, "nobody-to-greet", Map.of());
		}
		if (plugin.greet(player, window)) {
			return true;
		}
		// The reason is worked out after the failure: greeting oneself is checked first, then a
		// repeat greeting, and anything else is reported as a closed window.
		String refusal = window.newcomer().equals(player.getUniqueId()) ? "greet-self"
				: window.hasGreeted(player.getUniqueId()) ? "already-greeted" : "greeting-closed";
		return refuse(player, refusal, Map.of("player", window.name()));
	}

	private boolean stats(CommandSender sender, String[] args) {
		WelcomeStore.Entry entry;
		if (args.length > 1) {
			// Looking up someone else needs a second node on top of the stats node.
			if (!has(sender, plugin.statsOthersPermission())) {
				return refuse(sender, "no-permission", Map.of());
			}
			entry = plugin.store().byName(args[1]);
		} else if (sender instanceof Player player) {
			entry = plugin.store().get(player.getUniqueId());
		} else {
			return refuse(sender, "players-only", Map.of());
		}
		if (entry == null) {
			// Only the name lookup can give null, because store.get never returns null, so args[1]
			// exists here.
			return refuse(sender, "unknown-player", Map.of("player", args[1]));
		}
		plugin.message(sender, "stats", Map.of("player", entry.name(), "joins", String.valueOf(entry.joins()),
				"number", String.valueOf(entry.number()), "first", plugin.when(entry.firstJoin()),
				"last", plugin.when(entry.lastJoin())));
		return true;
	}

	/**
	 * Answers with the message and plays the error sound to a player.
	 */
	private boolean refuse(CommandSender sender, String key, Map<String, String> values) {
		plugin.message(sender, key, values);
		if (sender instanceof Player player) {
			plugin.errorSound().play(player);
		}
		return true;
	}

	private boolean allowed(CommandSender sender, String sub) {
		return has(sender, switch (sub) {
			case "greet" -> plugin.greetPermission();
			case "toggle" -> plugin.togglePermission();
			case "silent" -> plugin.silentPermission();
			case "stats" -> plugin.statsPermission();
			// reload falls to the default and needs the admin node.
			default -> plugin.adminPermission();
		});
	}

	private static boolean has(CommandSender sender, String node) {
		// A node left empty in the settings opens the subcommand to every sender.
		return node.isEmpty() || sender.hasPermission(node);
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		// Bukkit passes the word being typed as the last argument, and it may be empty.
		String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
		if (args.length == 1) {
			// Subcommands the sender may not use are left out of the suggestions.
			return SUBCOMMANDS.stream().filter(sub -> sub.startsWith(typed) && allowed(sender, sub)).toList();
		}
		if (args.length == 2 && (args[0].equalsIgnoreCase("greet") || args[0].equalsIgnoreCase("stats"))) {
			return Bukkit.getOnlinePlayers().stream().map(Player::getName)
					.filter(name -> name.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
		}
		return List.of();
	}
}
