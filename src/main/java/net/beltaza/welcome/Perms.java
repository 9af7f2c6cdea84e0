package net.beltaza.welcome;

import org.bukkit.entity.Player;

/**
 * Strict checks count a node only where it is set on the player, so ops do not get it by default.
 */
final class Perms {

	private Perms() {
	}

	static boolean has(Player player, String node, boolean strict) {
		if (node == null || node.isEmpty()) {
			return false;
		}
		if (strict && !player.isPermissionSet(node)) {
			return false;
		}
		return player.hasPermission(node);
	}
}
