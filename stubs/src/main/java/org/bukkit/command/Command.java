// Stand-in for Bukkit's Command, not the real API.
package org.bukkit.command;

import java.util.List;

public final class Command {

	private CommandExecutor executor;
	private TabCompleter completer;

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public void setTabCompleter(TabCompleter completer) {
		this.completer = completer;
	}

	public boolean execute(CommandSender sender, String label, String[] args) {
		return executor != null && executor.onCommand(sender, this, label, args);
	}

	public List<String> tabComplete(CommandSender sender, String label, String[] args) {
		// Without a completer this stub gives an empty list; Bukkit tries the executor, then
		// online player names.
		return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
	}
}
