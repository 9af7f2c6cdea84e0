package net.beltaza.welcome;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Open for a number of seconds; every other player may greet once, and the first greeters may
 * claim a reward.
 */
final class Greeting {

	private final UUID newcomer;
	private final String name;
	private final long openedMillis = System.currentTimeMillis();
	private final long closesMillis;
	private final Set<UUID> greeters = new HashSet<>();
	private int rewarded;

	Greeting(UUID newcomer, String name, long seconds) {
		this.newcomer = newcomer;
		this.name = name;
		closesMillis = openedMillis + seconds * 1000;
	}

	UUID newcomer() {
		return newcomer;
	}

	String name() {
		return name;
	}

	long openedMillis() {
		return openedMillis;
	}

	boolean expired() {
		return System.currentTimeMillis() >= closesMillis;
	}

	/**
	 * False once expired, for the newcomer himself and for a second greeting by the same player.
	 */
	synchronized boolean greet(UUID greeter) {
		return !expired() && !greeter.equals(newcomer) && greeters.add(greeter);
	}

	synchronized boolean hasGreeted(UUID greeter) {
		return greeters.contains(greeter);
	}

	synchronized int greeterCount() {
		return greeters.size();
	}

	long secondsLeft() {
		return Math.max(0, (closesMillis - System.currentTimeMillis() + 999) / 1000);
	}

	/**
	 * Every greeter gets one while max is 0 or less, else the first max greeters.
	 */
	synchronized boolean claimReward(int max) {
		if (max > 0 && rewarded >= max) {
			return false;
		}
		rewarded++;
		return true;
	}
}
