package net.beltaza.welcome.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on Folia's region schedulers where they exist, otherwise on the server thread.
 */
public final class Scheduler {

	private static final boolean FOLIA = exists("io.papermc.paper.threadedregions.RegionizedServer");

	private Scheduler() {
	}

	private static boolean exists(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException absent) {
			return false;
		}
	}

	public static boolean folia() {
		return FOLIA;
	}

	public static void async(Plugin plugin, Runnable task) {
		if (FOLIA) {
			Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
		} else {
			Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
		}
	}

	public static void global(Plugin plugin, Runnable task) {
		if (FOLIA) {
			Bukkit.getGlobalRegionScheduler().execute(plugin, task);
		} else {
			onServerThread(plugin, task);
		}
	}

	/**
	 * Folia refuses a delay of 0, so it waits at least one tick there.
	 */
	public static void later(Plugin plugin, Runnable task, long ticks) {
		if (FOLIA) {
			Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1, ticks));
		} else {
			Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
		}
	}

	public static void atEntity(Plugin plugin, Player entity, Runnable task) {
		if (FOLIA) {
			entity.getScheduler().run(plugin, scheduled -> task.run(), null);
		} else {
			onServerThread(plugin, task);
		}
	}

	/**
	 * At once on the server thread, from any other thread on the next tick.
	 */
	private static void onServerThread(Plugin plugin, Runnable task) {
		if (Bukkit.isPrimaryThread()) {
			task.run();
		} else {
			Bukkit.getScheduler().runTask(plugin, task);
		}
	}
}
