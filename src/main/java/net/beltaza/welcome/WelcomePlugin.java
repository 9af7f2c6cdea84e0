/*
 * Handles a player's arrival and departure. arrived and left record the visit in the WelcomeStore,
 * build a placeholder map and send the chat, console, title, sound and gift output. applyConfig
 * copies the settings into fields at start and on every reload, so the per-event paths read those
 * fields plus the join, first-join and quit sections. Greeting windows sit in a concurrent map
 * keyed by the newcomer's UUID: arrived opens them, openFor and greetingOf look them up, greet
 * pays out and left drops them. Every server-wide line goes through announce, and per-player work
 * is handed to Scheduler so it runs on the right region.
 */
package net.beltaza.welcome;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.welcome.lib.platform.Scheduler;
import net.beltaza.welcome.lib.storage.StorageFactory;
import net.beltaza.welcome.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * The arrival engine: announcements, the first-join gift and the greeting window.
 */
public final class WelcomePlugin extends WelcomeBase {

	/**
	 * Null until start builds it, which is why stop checks for null before shutting it down.
	 */
	private WelcomeStore store;

	/**
	 * At most one welcome window per newcomer.
	 */
	private final Map<UUID, Greeting> greetings = new ConcurrentHashMap<>();

	/**
	 * Read by other classes through hideVanilla(); this class itself never reads it.
	 */
	private boolean hideVanilla = true;
	private boolean logToConsole = true;
	/**
	 * Passed to every Arrival.load and Perms.has call, so a reload changes how all permission
	 * checks behave.
	 */
	private boolean strictPermissions = true;

	/**
	 * Trimmed node names, empty until applyConfig runs; only mutePermission is checked here, the
	 * others are exposed through getters.
	 */
	private String mutePermission = "";
	private String greetPermission = "";
	private String togglePermission = "";
	private String silentPermission = "";
	private String statsPermission = "";
	private String statsOthersPermission = "";
	private String adminPermission = "";

	private boolean giftEnabled;
	private List<String> giftCommands = List.of();
	private String giftMessage = "";
	private SoundCue giftSound = SoundCue.silent();
	/**
	 * Never negative once applyConfig has run, because the configured value is clamped to zero or
	 * more.
	 */
	private int giftDelayTicks = 40;

	private boolean greetingEnabled = true;
	private boolean greetOnlyFirstJoin = true;
	/**
	 * At least 1 once applyConfig has run.
	 */
	private long greetSeconds = 90L;
	private String greetAnnounce = "";
	private List<String> greetRewardCommands = List.of();
	/**
	 * Passed as is to Greeting.claimReward; its meaning is decided there.
	 */
	private int greetMaxGreeters;
	private SoundCue greetSound = SoundCue.silent();

	private SoundCue errorSound = SoundCue.silent();

	private DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	/**
	 * Whether lines go through PlaceholderAPI. Re-read on every reload and switched off after a
	 * failed expansion.
	 */
	private volatile boolean papiText;

	/**
	 * True once a failed expansion has warned the console, so a broken expansion warns once and does
	 * not repeat on every arrival.
	 */
	private volatile boolean warnedPapi;

	/**
	 * True once a gift command has been reported, so the warning appears once and does not repeat
	 * for every player that arrives after it.
	 */
	private boolean warnedGiftCommand;

	/**
	 * True once the console has been warned that the vanilla line is on while a plugin line is set.
	 */
	private boolean warnedDoubleLine;

	/**
	 * The registered PlaceholderAPI expansion, typed as Object so nothing but that path names the classes.
	 */
	private Object placeholders;

	/**
	 * Order matters: applyConfig fills the fields first, and the store is loaded before the
	 * listener is registered, so a join that comes in at once finds both ready.
	 */
	@Override
	protected void start() {
		applyConfig();

		store = new WelcomeStore(
				this,
				StorageFactory.create(this, config().yaml().getConfigurationSection("storage")));
		store.load();

		// Seeds the store with the number of players the server already knows, off the main thread.
		Scheduler.async(this, () -> store.seed(getServer().getOfflinePlayers().length));

		getServer().getPluginManager().registerEvents(new WelcomeListener(this), this);

		// getCommand returns null when the plugin does not declare the command, so the executor
		// setup is skipped rather than throwing.
		if (getCommand("welcome") != null) {
			WelcomeCommand command = new WelcomeCommand(this);
			getCommand("welcome").setExecutor(command);
			getCommand("welcome").setTabCompleter(command);
		}

		// The advancements setting is applied as a world game rule.
		applyAdvancementRule();

		registerPlaceholders();

		getLogger().info("Ready - " + store.registered() + " player(s) on record"
				+ (Scheduler.folia() ? ", per-region delivery" : "") + ".");
	}

	@Override
	protected void stop() {
		// Open windows are dropped before the store shuts down, so none outlive the plugin.
		greetings.clear();
		unregisterPlaceholders();
		if (store != null) {
			store.shutdown();
		}
	}

	/**
	 * Swaps the settings out without a server reload. It does not touch the storage backend.
	 */
	public void reload() {
		// Only settings, the world rule and the expansion are rebuilt; store keeps the instance
		// start created.
		config().load(true);
		applyConfig();
		applyAdvancementRule();

		// Re-registered so the placeholderapi switch takes effect.
		unregisterPlaceholders();
		registerPlaceholders();
	}

	/**
	 * Reads the config into the fields the arrival works from, so no listener ever parses text.
	 */
	private void applyConfig() {
		ConfigurationSection s = config().yaml();

		// The defaults given here match the field initialisers, so a missing key behaves like a
		// fresh start.
		hideVanilla = s.getBoolean("hide-vanilla-messages", true);
		logToConsole = s.getBoolean("log-to-console", true);
		strictPermissions = s.getBoolean("permissions.strict-permission-check", true);

		// Trimmed, because a node with stray spaces would be a different string from the one
		// players hold.
		mutePermission = trimmed(s.getString("permissions.mute", "skwelcome.mute"));
		greetPermission = trimmed(s.getString("permissions.greet", "skwelcome.greet"));
		togglePermission = trimmed(s.getString("permissions.toggle", "skwelcome.toggle"));
		silentPermission = trimmed(s.getString("permissions.silent", "skwelcome.silent"));
		statsPermission = trimmed(s.getString("permissions.stats", "skwelcome.stats"));
		statsOthersPermission = trimmed(s.getString("permissions.stats-others", "skwelcome.stats.others"));
		adminPermission = trimmed(s.getString("permissions.admin", "skwelcome.admin"));

		giftEnabled = s.getBoolean("first-join.gift.enabled", false);
		// Copied into an unmodifiable list, so the field is a fixed snapshot of the YAML list.
		giftCommands = List.copyOf(s.getStringList("first-join.gift.commands"));
		giftMessage = orEmpty(s.getString("first-join.gift.message", ""));
		giftSound = SoundCue.from(
				s.getConfigurationSection("first-join.gift.sound"), "first-join.gift.sound", getLogger());
		// Negative delays become 0, for example -5 becomes 0, which outside Folia makes handGift
		// run the commands at once.
		giftDelayTicks = Math.max(0, s.getInt("first-join.gift.delay-ticks", 40));
		// Cleared on each load, so a config that breaks again after a reload warns again.
		warnedGiftCommand = false;

		greetingEnabled = s.getBoolean("greeting.enabled", true);
		greetOnlyFirstJoin = s.getBoolean("greeting.only-first-join", true);
		// Clamped to one second, for example 0 or -10 becomes 1.
		greetSeconds = Math.max(1, s.getLong("greeting.seconds", 90));
		greetAnnounce = orEmpty(s.getString("greeting.announce", ""));
		greetRewardCommands = List.copyOf(s.getStringList("greeting.reward.commands"));
		greetMaxGreeters = s.getInt("greeting.reward.max-greeters", 0);
		greetSound = SoundCue.from(
				s.getConfigurationSection("greeting.sound"), "greeting.sound", getLogger());

		errorSound = SoundCue.from(s.getConfigurationSection("sounds.error"), "sounds.error", getLogger());

		// Compiled once here, so when() never parses the pattern.
		dateFormat = dateFormat(s.getString("date-format", "yyyy-MM-dd HH:mm"));

		// The switch is read again and the one-time warning is cleared with it.
		papiText = s.getBoolean("parse-placeholders", true) && getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
		warnedPapi = false;
	}

	/**
	 * Compiles date-format, falling back to the default on a blank or invalid pattern.
	 */
	private DateTimeFormatter dateFormat(String pattern) {
		// Null and blank patterns use the default without a warning; only a pattern that ofPattern
		// rejects reaches the catch and is logged.
		try {
			return DateTimeFormatter.ofPattern((pattern == null || pattern.isBlank()) ? "yyyy-MM-dd HH:mm" : pattern);
		} catch (IllegalArgumentException invalid) {
			getLogger().warning("date-format is not a valid pattern (" + pattern + ")"
					+ " - falling back to yyyy-MM-dd HH:mm.");
			return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		}
	}

	/**
	 * Turns null into empty, so callers compare against "" and never check for null.
	 */
	private static String trimmed(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Keeps the line as it is; only null becomes empty.
	 */
	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}


	/**
	 * Records the join, sends it out and opens the greeting window.
	 *
	 * @param vanillaHidden whether Vanilla's line was taken out before this runs.
	 */
	public void arrived(Player player, boolean vanillaHidden) {
		UUID uuid = player.getUniqueId();

		// A join counts as first only if neither the store nor Bukkit has seen the player before.
		boolean firstJoin = !store.get(uuid).known() && !player.hasPlayedBefore();
		// Computed before store.joined, so the check sees the state from before this join.
		WelcomeStore.Entry entry = store.joined(uuid, player.getName(), firstJoin);

		// This one count feeds both the store and the online placeholder.
		int online = Bukkit.getOnlinePlayers().size();
		store.noteOnline(online);

		// The section name also serves as the prefix in Arrival.load's messages and in the warning
		// below, for example first-join.message.
		String path = firstJoin ? "first-join" : "join";
		Arrival arrival = Arrival.load(
				config().yaml().getConfigurationSection(path), player, strictPermissions, path, getLogger());

		Map<String, String> values = values(player, entry, online);
		// Checks only the vanished metadata; the silent toggle is checked separately on the next
		// line.
		boolean hidden = vanished(player);

		// Vanished or silent players arrive without a line in chat or console.
		boolean shown = !hidden && !store.silent(uuid);

		if (shown) {
			if (arrival.hasMessage()) {
				// No exception, so the arriving player also receives the line unless he has
				// silenced arrivals.
				announce(render(player, arrival.message(), values), null);
			}
			if (logToConsole && !arrival.console().isEmpty()) {
				// The console is plain text; a colour code inside it is no more than noise.
				getLogger().info(Text.strip(Text.apply(arrival.console(), values)));
			}
		}

		// The title and sound go only to the player himself, so they are sent even when he is
		// hidden or silent.
		showTitle(player, arrival, values);

		// The gift does not depend on visibility; handGift pays each player once, so a gift kept
		// back by an unknown command follows on his next join.
		handGift(player, values);

		// Only vanished players are skipped here; a silent newcomer still gets a greeting window.
		if (!hidden) {
			openGreeting(player, firstJoin);
		}

		// Warns once when both the vanilla line and the plugin's line go out.
		if (!vanillaHidden && arrival.hasMessage() && !warnedDoubleLine) {
			// applyConfig never clears this flag, so it warns once per run, not once per reload.
			warnedDoubleLine = true;
			getLogger().warning("hide-vanilla-messages is off while " + path + ".message is set"
					+ " - every arrival now writes two lines.");
		}
	}

	/**
	 * Records the leave and announces it to the other players.
	 */
	public void left(Player player) {
		UUID uuid = player.getUniqueId();
		// Recorded before the silent check, so silent and vanished leaves are stored too.
		store.left(uuid, player.getName());
		// A newcomer who leaves takes his window with him, so no one can greet him afterwards.
		greetings.remove(uuid);

		Arrival arrival = Arrival.load(
				config().yaml().getConfigurationSection("quit"), player, strictPermissions, "quit", getLogger());

		// Silent and vanished players leave without a line, in chat or console.
		if (store.silent(uuid) || vanished(player)) {
			return;
		}

		// The server has not forgotten a player at the moment of the event, so it still counts him.
		int online = Bukkit.getOnlinePlayers().size();
		// For example, 5 online including the leaver gives 4; if the server has already dropped
		// him, the count is left as it is.
		if (Bukkit.getPlayer(uuid) != null) {
			online -= 1;
		}
		// Keeps the value from going below zero.
		online = Math.max(0, online);

		// Read after store.left, so the values show the entry as it was just recorded.
		Map<String, String> values = values(player, store.get(uuid), online);

		if (arrival.hasMessage()) {
			// The leaver's UUID is passed as the exception, so the line skips him.
			announce(render(player, arrival.message(), values), uuid);
		}
		if (logToConsole && !arrival.console().isEmpty()) {
			getLogger().info(Text.strip(Text.apply(arrival.console(), values)));
		}
	}

	/**
	 * Placeholder values for arrival lines.
	 */
	private Map<String, String> values(Player player, WelcomeStore.Entry entry, int online) {
		// Each key is a placeholder name that Text.apply and the reward lines fill in.
		Map<String, String> values = new LinkedHashMap<>(12);
		values.put("player", player.getName());
		values.put("uuid", player.getUniqueId().toString());
		// Shown as at least 1, so an entry that reports 0 joins still reads 1.
		values.put("joins", String.valueOf(Math.max(1, entry.joins())));
		values.put("number", String.valueOf(entry.number()));
		values.put("online", String.valueOf(online));
		values.put("max", String.valueOf(Bukkit.getMaxPlayers()));
		values.put("total", String.valueOf(store.totalJoins()));
		values.put("registered", String.valueOf(store.registered()));
		values.put("record", String.valueOf(store.record()));
		values.put("world", player.getWorld().getName());
		return values;
	}

	/**
	 * Shows the title and plays the sound after the arrival's delay, on the player's own region.
	 */
	private void showTitle(Player player, Arrival arrival, Map<String, String> values) {
		// Nothing is scheduled when there is neither a title nor a sound.
		if (!arrival.hasTitle() && arrival.sound().silentCue()) {
			return;
		}

		// Skipped if the player has left by then.
		Runnable show = () -> {
			if (!player.isOnline()) {
				return;
			}
			if (arrival.hasTitle()) {
				player.sendTitle(
						Text.chat(render(player, arrival.titleText(), values)),
						Text.chat(render(player, arrival.titleSubtitle(), values)),
						arrival.fadeIn(), arrival.stay(), arrival.fadeOut());
			}
			arrival.sound().play(player);
		};

		// A delay of zero or less sends the title on the current thread, inside the join handling.
		if (arrival.delayTicks() <= 0) {
			show.run();
			return;
		}

		// The online check runs once before handing over to the player's region and again inside
		// show, because the region task can run later still.
		Scheduler.later(this, () -> {
			if (player.isOnline()) {
				Scheduler.atEntity(this, player, show);
			}
		}, arrival.delayTicks());
	}

	/**
	 * Runs the first-join gift commands and tells the player.
	 */
	private void handGift(Player player, Map<String, String> values) {
		// A disabled gift or an empty command list returns before anything is marked, so turning
		// it on later still pays players who joined in between.
		if (!giftEnabled || giftCommands.isEmpty()) {
			return;
		}

		UUID uuid = player.getUniqueId();

		// A gift is handed over only once per player.
		if (store.hasGift(uuid)) {
			return;
		}

		// Marked before the commands run, so a second join cannot claim it again.
		String name = player.getName();
		store.setGift(uuid, name, true);

		// The commands run as the console.
		Runnable deliver = () -> {
			boolean delivered = true;
			// &= always calls dispatch, so every command runs even after one fails; for example
			// true, false, true leaves delivered false.
			for (String command : giftCommands) {
				delivered &= dispatch(Text.apply(command, values));
			}

			// An unknown command gives the gift back, so it is handed over on the next join.
			if (!delivered) {
				// Cleared again, so hasGift is false on the next join and that join pays out.
				store.setGift(uuid, name, false);
				if (!warnedGiftCommand) {
					warnedGiftCommand = true;
					getLogger().severe("The server does not know a command in first-join.gift.commands"
							+ " - the gift is kept and handed over on the next join once the line is right."
							+ " Check settings.yml.");
				}
				return;
			}

			// The chat and the sound run on the player's own region.
			runForPlayer(player, () -> {
				if (!player.isOnline()) {
					return;
				}
				// An empty gift message sends no chat, but the sound still plays.
				if (!giftMessage.isEmpty()) {
					player.sendMessage(Text.chat(prefix() + render(player, giftMessage, values)));
				}
				giftSound.play(player);
			});
		};

		// On Folia the commands run after the delay without looking the player up again.
		if (Scheduler.folia()) {
			// This path ignores giftDelayTicks being 0 and always goes through Scheduler.later.
			Scheduler.later(this, deliver, giftDelayTicks);
			return;
		}

		if (giftDelayTicks <= 0) {
			deliver.run();
			return;
		}

		// After the delay: on the player's region if he is still online, otherwise right away.
		Scheduler.later(this, () -> {
			// Looked up again by UUID, so a player who rejoined during the delay is found under
			// his new Player object.
			Player current = Bukkit.getPlayer(uuid);
			if (current != null && current.isOnline()) {
				Scheduler.atEntity(this, current, deliver);
			} else {
				// An offline player still gets the commands; the message step then finds the old
				// Player offline and skips it.
				deliver.run();
			}
		}, giftDelayTicks);
	}

	/**
	 * Runs the task on the player's region under Folia, otherwise right away.
	 */
	private void runForPlayer(Player player, Runnable task) {
		// Used only for player-facing output after the gift commands.
		if (Scheduler.folia()) {
			Scheduler.atEntity(this, player, task);
		} else {
			task.run();
		}
	}

	/**
	 * Runs the task on the global region under Folia, otherwise right away.
	 */
	private void runOnConsole(Runnable task) {
		// Used for reward commands, which run as the console.
		if (Scheduler.folia()) {
			Scheduler.global(this, task);
		} else {
			task.run();
		}
	}

	/**
	 * Runs a command as the console.
	 *
	 * @return False if the server did not know the command; blank lines and failing commands count
	 * as delivered.
	 */
	private boolean dispatch(String command) {
		// A blank line counts as delivered, so an empty entry in the list does not hold the gift
		// back.
		if (command == null || command.isBlank()) {
			return true;
		}
		try {
			// A leading slash is dropped, so "/give x" is dispatched as "give x"; Bukkit returns
			// false when no command matches.
			return Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
					command.startsWith("/") ? command.substring(1) : command);
		} catch (RuntimeException failure) {
			getLogger().warning("Command '" + command + "' from settings.yml failed: " + failure);
			// A command that throws still counts as delivered, so the gift is not handed out again
			// for it.
			return true;
		}
	}

	// ---- Greeting ---------------------------------------------------------

	/**
	 * Opens a greeting window for the arriving player.
	 */
	private void openGreeting(Player player, boolean firstJoin) {
		if (!greetingEnabled) {
			return;
		}
		// With only-first-join off, returning players can open windows too, unless the store
		// already marks them welcomed.
		if (greetOnlyFirstJoin && !firstJoin) {
			return;
		}

		UUID newcomer = player.getUniqueId();

		// Players who were welcomed before never get a second window.
		if (store.wasWelcomed(newcomer)) {
			return;
		}

		// Expired windows are dropped so they do not pile up.
		greetings.values().removeIf(Greeting::expired);
		// Keyed by the newcomer, so a second put for the same player replaces his window and never
		// adds a second one.
		greetings.put(newcomer, new Greeting(newcomer, player.getName(), greetSeconds));
	}

	/**
	 * @return The newest open window the given player may still greet, or null.
	 */
	public Greeting openFor(UUID greeter) {
		// Chooses by openedMillis among the open windows that are not the greeter's own and that
		// he has not yet greeted; for example, of eligible windows opened at 1000 and 2500, the
		// 2500 one wins.
		Greeting newest = null;
		for (Greeting greeting : greetings.values()) {
			if (!greeting.expired()
					&& !greeting.newcomer().equals(greeter)
					&& !greeting.hasGreeted(greeter)
					&& (newest == null || greeting.openedMillis() > newest.openedMillis())) {
				newest = greeting;
			}
		}
		return newest;
	}

	/**
	 * @return The window of the newcomer with that name, or null.
	 */
	public Greeting greetingOf(String newcomer) {
		// Matches the name case-insensitively, returns the first hit and does not filter out
		// expired windows; greet's own check decides whether it is still open.
		if (newcomer == null || newcomer.isEmpty()) {
			return null;
		}
		for (Greeting greeting : greetings.values()) {
			if (greeting.name().equalsIgnoreCase(newcomer)) {
				return greeting;
			}
		}
		return null;
	}

	/**
	 * Greets the newcomer of the window, pays the reward if one is left and tells everyone.
	 */
	public boolean greet(Player player, Greeting window) {
		if (!window.greet(player.getUniqueId())) {
			// Not open any more, or said hello to already.
			return false;
		}

		// Written before the reward goes out.
		store.setWelcomed(window.newcomer(), window.name());

		// Capacity 6 for the four entries, plus room for the two that the reward copy adds.
		Map<String, String> values = new LinkedHashMap<>(6);
		values.put("player", window.name());
		values.put("greeter", player.getName());
		values.put("greeters", String.valueOf(window.greeterCount()));
		// Remaining seconds at the moment of this greeting, as reported by the window.
		values.put("seconds", String.valueOf(window.secondsLeft()));

		// Only a greeter that wins a reward claim is paid.
		boolean rewarded = !greetRewardCommands.isEmpty() && window.claimReward(greetMaxGreeters);
		if (rewarded) {
			// In reward commands, player is the greeter and newcomer the greeted player.
			Map<String, String> rewardValues = new LinkedHashMap<>(values);
			rewardValues.put("player", player.getName());
			rewardValues.put("newcomer", window.name());

			// Placeholders are filled here, so the console task only dispatches finished strings.
			List<String> rewards = new ArrayList<>(greetRewardCommands.size());
			for (String reward : greetRewardCommands) {
				rewards.add(Text.apply(reward, rewardValues));
			}
			// The results of dispatch are ignored here, so an unknown reward command is not
			// retried, unlike the gift.
			runOnConsole(() -> {
				for (String reward : rewards) {
					dispatch(reward);
				}
			});
		}

		// The message key follows the reward claim, so only paid greeters see greeted-reward.
		message(player, rewarded ? "greeted-reward" : "greeted", values);

		if (!greetAnnounce.isEmpty()) {
			// Rendered for the greeter, so PlaceholderAPI expands the announce line from his point
			// of view.
			announce(render(player, greetAnnounce, values), null);
		}

		// The newcomer hears of the greeting.
		Player newcomer = Bukkit.getPlayer(window.newcomer());
		if (newcomer != null && newcomer.isOnline()) {
			// Sent on the newcomer's region, because the greeter's thread may not own him.
			Scheduler.atEntity(this, newcomer, () -> {
				message(newcomer, "thanks", values);
				greetSound.play(newcomer);
			});
		}

		return true;
	}

	/**
	 * The one delivery path for everything that is sent to the whole server: each online player who
	 * has not silenced arrivals gets the line on his own region.
	 *
	 * @param except The recipient to be spared, or null.
	 */
	public void announce(String line, UUID except) {
		// Null and empty lines send nothing, which lets callers pass an unset message straight
		// through.
		if (line == null || line.isEmpty()) {
			return;
		}

		// Colours are translated once here, not once for each recipient.
		String text = Text.chat(line);

		Scheduler.global(this, () -> {
			// Copied so the loop walks a fixed list rather than the live online collection.
			for (Player recipient : List.copyOf(Bukkit.getOnlinePlayers())) {
				if (except != null && except.equals(recipient.getUniqueId())) {
					continue;
				}
				Scheduler.atEntity(this, recipient, () -> {
					// Checked again on the recipient's region, because he may have left or muted
					// arrivals before the task runs.
					if (recipient.isOnline() && !silenced(recipient)) {
						recipient.sendMessage(text);
					}
				});
			}
		});
	}

	/**
	 * Whether the player has muted arrival messages, by permission or by toggle.
	 */
	public boolean silenced(Player player) {
		// Either the mute permission or the stored toggle is enough to silence arrivals.
		return Perms.has(player, mutePermission, strictPermissions) || store.hidden(player.getUniqueId());
	}

	/**
	 * Whether another plugin has marked the player as vanished.
	 */
	public static boolean vanished(Player player) {
		// Any plugin's metadata value that reads true counts, even if other values under the key
		// are false.
		for (MetadataValue meta : player.getMetadata("vanished")) {
			if (meta.asBoolean()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the values into the line and expands PlaceholderAPI placeholders if parse-placeholders
	 * is on and PlaceholderAPI is installed.
	 *
	 * @param player The player PlaceholderAPI expands the line for.
	 */
	public String render(Player player, String text, Map<String, String> values) {
		// Own placeholders are filled first, so PlaceholderAPI sees the finished line.
		String line = Text.apply(text, values);
		// Fast Path: Anything without % cannot be a placeholder.
		if (!papiText || player == null || line.indexOf('%') < 0) {
			return line;
		}
		try {
			// Catches Throwable, so a linkage error from PlaceholderAPI also falls back to the
			// plain line.
			return Papi.apply(player, line);
		} catch (Throwable broken) {
			// The plugin keeps running without the placeholders until the next reload.
			papiText = false;
			if (!warnedPapi) {
				warnedPapi = true;
				getLogger().warning("PlaceholderAPI refused to expand a line: " + broken
						+ " - lines now go out unexpanded.");
			}
			return line;
		}
	}

	/**
	 * Applies the advancements setting: hide or show sets the announceAdvancements rule in every
	 * world, anything else leaves the worlds alone.
	 */
	private void applyAdvancementRule() {
		// Normalised the same way as advancementMode, so " Hide " counts as hide; the default keep
		// changes nothing.
		String mode = trimmed(config().yaml().getString("advancements", "keep")).toLowerCase(Locale.ROOT);
		// Any other value, a typo included, leaves every world unchanged and logs nothing.
		if (mode.equals("hide") || mode.equals("show")) {
			boolean show = mode.equals("show");
			for (World world : Bukkit.getWorlds()) {
				applyAdvancementRule(world, show);
			}
		}
	}

	/**
	 * Sets the rule in one world and logs the change; nothing happens if it already has that value.
	 */
	public void applyAdvancementRule(World world, boolean show) {
		// The value can be null, and in that case the rule is always written.
		Boolean current = world.getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS);
		// Checking for null first keeps the unboxing in the comparison from throwing.
		if (current != null && current == show) {
			return;
		}
		world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, show);
		getLogger().info("announceAdvancements is now " + show + " in world '" + world.getName() + "'."
				+ " This is a change to the world, not to the plugin.");
	}

	/**
	 * What advancements is set to, keep when nothing is defined.
	 */
	public String advancementMode() {
		// Trimmed and lower-cased, so it returns for example "hide" for " Hide ".
		return trimmed(config().yaml().getString("advancements", "keep")).toLowerCase(Locale.ROOT);
	}

	// ---- Access -----------------------------------------------------------

	public WelcomeStore store() {
		return store;
	}

	public boolean hideVanilla() {
		return hideVanilla;
	}

	public boolean greetingEnabled() {
		return greetingEnabled;
	}

	/**
	 * Node names as configured and trimmed; an empty value in the config stays empty.
	 */
	public String greetPermission() {
		return greetPermission;
	}

	public String togglePermission() {
		return togglePermission;
	}

	public String silentPermission() {
		return silentPermission;
	}

	public String statsPermission() {
		return statsPermission;
	}

	public String statsOthersPermission() {
		return statsOthersPermission;
	}

	public String adminPermission() {
		return adminPermission;
	}

	public SoundCue errorSound() {
		return errorSound;
	}

	/**
	 * A point in time in the server's zone and the configured date format; empty for zero or less.
	 */
	public String when(long millis) {
		if (millis <= 0) {
			return "";
		}
		// Uses the JVM's default zone, so the same instant prints differently on servers in
		// different zones.
		return dateFormat.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	// ---- PlaceholderAPI ---------------------------------------------------

	/**
	 * Registers the %skwelcome_...% expansion if it is enabled and PlaceholderAPI is installed.
	 */
	private void registerPlaceholders() {
		// The placeholderapi key controls only this expansion; parse-placeholders, read in
		// applyConfig, controls render.
		if (!config().yaml().getBoolean("placeholderapi", true)) {
			return;
		}
		if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
			return;
		}
		try {
			WelcomePlaceholders expansion = new WelcomePlaceholders(this);
			if (expansion.register()) {
				// Stored only on success, so unregisterPlaceholders touches only an expansion that
				// really was registered.
				placeholders = expansion;
				getLogger().info("PlaceholderAPI hooked: %skwelcome_...% is available.");
			} else {
				getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
			}
		} catch (Throwable incompatible) {
			// Throwable: a version mismatch can fail with a NoClassDefFoundError, which is no
			// RuntimeException. The plugin runs without the placeholders then.
			getLogger().warning("PlaceholderAPI is installed but the expansion could not be"
					+ " registered: " + incompatible.getMessage());
		}
	}

	private void unregisterPlaceholders() {
		// Nothing was registered, or the expansion was already removed.
		if (placeholders == null) {
			return;
		}
		try {
			((WelcomePlaceholders) placeholders).unregister();
		} catch (Throwable ignored) {
			// Ignored: the expansion is dropped either way.
		}
		// Reset even when unregister throws, so a second call does nothing.
		placeholders = null;
	}
}
