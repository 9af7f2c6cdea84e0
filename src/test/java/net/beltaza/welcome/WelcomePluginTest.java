/*
 * Tests the plugin end to end by feeding console lines to a Server built in a temporary folder and
 * searching what it prints. Each test writes settings.yml, optionally with changed keys, and then
 * starts the server. run clears the captured output, so each call returns only what its own lines
 * printed. After every test the server is stopped. Several tests edit settings.yml while the
 * server runs and then send /welcome reload to check that the change takes effect.
 */
package net.beltaza.welcome;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the stand-in server by console lines, as a server owner would.
 */
class WelcomePluginTest {

	@TempDir
	File dir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	/**
	 * Changes settings.yml, the shipped one at first: path, value, path, value...
	 */
	private File settings(Object... changes) throws Exception {
		// With no changes this only returns the file's location, so a test can check it or
		// overwrite it.
		File file = new File(dir, "plugins/Welcome/settings.yml");
		if (changes.length == 0) {
			return file;
		}
		YamlConfiguration yaml = new YamlConfiguration();
		// The first change starts from the shipped resource, and later ones build on the file
		// already in the data folder, so changes add up within a test.
		yaml.load(file.exists() ? file : new File("src/main/resources/settings.yml"));
		for (int i = 0; i < changes.length; i += 2) {
			// Arguments must come in path and value pairs.
			yaml.set((String) changes[i], changes[i + 1]);
		}
		yaml.save(file);
		return file;
	}

	private void start(Object... changes) throws Exception {
		settings(changes);
		server = new Server(dir, new PrintStream(out, true, UTF_8));
	}

	/**
	 * Runs console lines and returns what they printed.
	 */
	private String run(String... lines) throws Exception {
		// Clearing first keeps start-up output and earlier runs out of the result.
		out.reset();
		for (String line : lines) {
			server.line(line);
		}
		return out.toString(UTF_8);
	}

	private static void has(String printed, String... parts) {
		for (String part : parts) {
			assertTrue(printed.contains(part), part);
		}
	}

	@AfterEach
	void stop() throws Exception {
		server.line("stop");
	}

	@Test
	void startWritesTheSettingsAndStopWritesTheStore() throws Exception {
		start();
		// Read straight from out, since start's output is only cleared by the next run.
		has(out.toString(UTF_8), "[Welcome] Ready - 0 player(s) on record.");
		assertTrue(settings().exists());
		run("join Alice", "stop");
		has(Files.readString(new File(dir, "plugins/Welcome/players.yml").toPath()), "name: Alice");
	}

	@Test
	void arrivalLinesTitleAndGroups() throws Exception {
		start("first-join.delay-ticks", 2, "join.groups.vip.permission", "skwelcome.vip",
				"join.groups.vip.message", "VIP {player} #{number} {online}");
		// Bob joins first and becomes #1, so Alice is #2; delay-ticks 2 holds her title back until
		// wait 2.
		String first = run("op Bob", "join Bob", "join Alice");
		has(first, "[Bob] §eAlice §ajoined for the first time - player #2!", "[Welcome] Alice joined for the first time (#2)");
		assertFalse(first.contains("joined the game") || first.contains("[Alice title]"));
		has(run("wait 2"), "[Alice title] §6Welcome, Alice! | §7You are player #2\n"
				+ "[Alice sound] ENTITY_PLAYER_LEVELUP 1.0 1.0");
		// Alice now holds skwelcome.vip, so the vip group's line replaces the join line and fills
		// #2 and 2 online.
		String next = run("quit Alice", "perm Alice skwelcome.vip", "join Alice", "quit Bob", "join Bob");
		has(next, "[Bob] VIP Alice #2 2", "[Welcome] Alice joined (2 joins)", "[Alice] §a+ §fBob");
	}

	@Test
	void quitLineGoesToTheOthersOnly() throws Exception {
		start();
		String quit = run("join Alice", "join Bob", "quit Alice");
		// Two joins and one quit leave 1 of 20 online, and only Bob is told.
		has(quit, "[Bob] §c- §fAlice §7(1/20 online)");
		assertFalse(quit.contains("[Alice] §c-"));
	}

	@Test
	void vanishedAndMutedPlayersGetNoLines() throws Exception {
		start();
		run("join Bob", "perm Carol skwelcome.mute", "join Carol", "vanish Alice");
		// Alice is vanished, so her join and quit print nothing to Bob; Carol holds the mute node
		// and gets no line for Dave.
		assertFalse(run("join Alice", "quit Alice").contains("[Bob]"));
		String dave = run("join Dave");
		has(dave, "[Bob] §eDave");
		assertFalse(dave.contains("[Carol] §eDave"));
	}

	@Test
	void anUnknownGiftCommandKeepsTheGiftForTheNextJoin() throws Exception {
		start("first-join.gift.enabled", true, "first-join.gift.delay-ticks", 1,
				"first-join.gift.commands", List.of("nosuch {player}"));
		String unknown = run("join Alice", "wait 1", "join Bob", "wait 1");
		String warning = "does not know a command";
		// The warning must appear exactly once across both joins, which holds when its first and
		// last index are equal.
		assertTrue(unknown.contains(warning) && unknown.indexOf(warning) == unknown.lastIndexOf(warning));
		assertFalse(unknown.contains("small gift"));
		settings("first-join.gift.commands", List.of("give {player} bread 8"));
		// After the reload, Alice's next join delivers the kept gift through the new give command.
		has(run("/welcome reload", "quit Alice", "join Alice", "wait 1"), "[server] give Alice bread 8\n"
				+ "[Alice] §8[§6Welcome§8] §7§aA small gift for your first day.\n[Alice sound] ENTITY_EXPERIENCE_ORB_PICKUP");
	}

	@Test
	void theStoreSurvivesARestartAndSeedsFromKnownPlayers() throws Exception {
		start();
		run("join Alice", "join Bob", "quit Alice", "join Alice", "stop");
		start();
		// Alice has three joins and is player #1, there are four joins in all, and at most two
		// players were online, giving 3 1 4 2.
		has(run("join Alice", "papi Alice %skwelcome_joins% %skwelcome_number% %skwelcome_total% %skwelcome_record%"), "3 1 4 2");
		run("stop");
		new File(dir, "plugins/Welcome/players.yml").delete();
		start();
		// The store starts empty, and registered is raised to the two players the server already
		// knows, so Carol becomes #3.
		has(run("join Carol"), "player #3");
	}

	@Test
	void advancementsAtStartInLaterWorldsAndKept() throws Exception {
		start("advancements", "hide");
		has(out.toString(UTF_8), "announceAdvancements is now false in world 'world'");
		has(run("world nether"), "announceAdvancements is now false in world 'nether'");
		settings("advancements", "keep");
		// After switching to keep and reloading, a newly loaded world gets no rule change.
		assertFalse(run("/welcome reload", "world end").contains("announceAdvancements"));
	}

	@Test
	void greetingPaysTheFirstGreetersAndRefusesTheRest() throws Exception {
		// The window lasts one second, only one greeter is paid, and every join opens a window,
		// not just a first join.
		start("greeting.seconds", 1, "greeting.reward.max-greeters", 1, "greeting.only-first-join", false);
		String greet = run("join Bob", "join Carol", "join Alice", "Bob /welcome greet Alice");
		has(greet, "[server] xp add Bob 10\n[Bob] §8[§6Welcome§8] §7You welcomed §eAlice§7 and got a reward.",
				"[Carol] §eBob §7welcomed §eAlice§7!", "[Alice] §8[§6Welcome§8] §7§eBob §7welcomes you!\n[Alice sound]");
		// Carol's plain greet reaches Alice's window but is not paid because the single reward is
		// gone; her second try is a repeat, and Alice cannot greet herself.
		String again = run("Carol /welcome greet", "Carol /welcome greet Alice", "Alice /welcome greet Alice");
		assertFalse(again.contains("xp add Carol"));
		has(again, "You welcomed §eAlice§7.\n", "You welcomed Alice already", "cannot welcome yourself");
		has(run("quit Alice", "join Alice", "Carol /welcome greet Alice"), "nobody to welcome");
		// 21 ticks is more than the one-second window, so Bob's window is reported closed.
		has(run("wait 21", "Alice /welcome greet Bob"), "window for Bob has closed");
	}

	@Test
	void everyGreeterIsPaidWhileMaxGreetersIsZero() throws Exception {
		start();
		// Under the shipped settings both greeters are paid, as claimReward allows for a max of 0
		// or less.
		has(run("join Alice", "join Bob", "join Carol", "Alice /welcome greet Carol", "Bob /welcome greet Carol"),
				"[server] xp add Alice 10", "[server] xp add Bob 10");
	}

	@Test
	void toggleAndSilentAreKeptAcrossARestart() throws Exception {
		start();
		run("op Bob", "join Alice", "join Bob");
		// Two toggles turn hidden on and then off again.
		has(run("Alice /welcome toggle", "Alice /welcome toggle"), "shown to you again");
		// A third toggle leaves Alice hidden and Bob silent, and after the restart Bob's join and
		// quit reach nobody, while Alice's own join still reaches Carol.
		run("Alice /welcome toggle", "Bob /welcome silent", "stop");
		start();
		String lines = run("join Carol", "join Alice", "join Bob", "quit Bob");
		has(lines, "[Carol] §a+ §fAlice");
		assertFalse(lines.contains("[Alice] §a+") || lines.contains("§fBob"));
	}

	@Test
	void statsOfOthersNeedTheirPermission() throws Exception {
		// The quoted format prints every date as the fixed word on, so the expected line stays
		// stable.
		start("date-format", "'on'");
		run("join Alice", "join Bob");
		has(run("Alice /welcome stats"), "Alice§7: 1 joins, player #1, first join on, last join on");
		has(run("Alice /welcome stats Bob"), "You may not do that.");
		// op grants the others node, and the name lookup ignores case, so bob finds Bob.
		has(run("op Alice", "Alice /welcome stats bob"), "Bob§7: 1 joins, player #2");
		has(run("Alice /welcome stats Zed"), "No player called Zed");
	}

	@Test
	void reloadTakesNewLinesAndABrokenFileKeepsThem() throws Exception {
		start();
		settings("join.message", "hello {player}", "sounds.error.name", "nope");
		// An unknown error sound only warns, and the sound stays silent.
		has(run("join Bob", "/welcome reload"), "WARNING: sounds.error.name: there is no sound called nope");
		Files.writeString(settings().toPath(), "join: [broken");
		has(run("/welcome reload"), "settings.yml could not be read");
		// The broken file was refused on reload, so the hello line from before is still in force.
		has(run("quit Bob", "join Bob"), "[Bob] hello Bob");
	}

	@Test
	void refusalsAndTabCompletionFollowThePermissions() throws Exception {
		start();
		has(run("join Bob", "join Alice", "Alice /welcome reload"), "You may not do that.\n[Alice sound] ENTITY_VILLAGER_NO");
		has(run("/welcome toggle"), "[CONSOLE] §8[§6Welcome§8] §7§cOnly players can do that.");
		// Alice lacks the admin node, so reload is not suggested; stats b completes the online
		// names that start with b.
		has(run("tab Alice /welcome ", "tab Alice /welcome stats b"), "[Alice tab] greet toggle stats\n[Alice tab] Bob\n");
	}

	@Test
	void placeholdersFillJoinLinesUntilSwitchedOff() throws Exception {
		start("join.message", "{player} %skwelcome_joins% %skwelcome_record%");
		// Alice's second join shows 2 joins and a record of 1 online.
		has(run("join Alice", "quit Alice", "join Alice"), "[Alice] Alice 2 1");
		settings("placeholderapi", false);
		// With placeholderapi off, the placeholder comes back unexpanded.
		has(run("/welcome reload", "papi Alice %skwelcome_joins%"), "%skwelcome_joins%");
	}
}
