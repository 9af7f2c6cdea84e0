// Stand-in for a Bukkit/Paper server, not the real one: runs the plug-in by console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** One world, the README's console lines; time passes only with wait. Also the plug-in manager and schedulers. */
public final class Server implements CommandSender {

	private static final List<String> VANILLA = List.of("give", "say", "xp", "effect");

	private record Task(long due, Runnable run) {
	}

	private final File dir;
	private final PrintStream out;
	private final Thread thread = Thread.currentThread();
	private final ExecutorService async = Executors.newSingleThreadExecutor();
	private final List<Task> tasks = new ArrayList<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Set<String> played = new CopyOnWriteArraySet<>();
	private final List<World> worlds = new ArrayList<>(List.of(new World("world")));
	private final Map<String, Command> commands = new HashMap<>();
	private final Map<String, String> defaults = new HashMap<>();
	private final Map<String, Plugin> plugins = new HashMap<>();
	private final JavaPlugin plugin;
	private long now;
	private boolean running = true;

	@SuppressWarnings("unchecked")
	public Server(File dir, PrintStream out) throws Exception {
		this.dir = dir;
		this.out = out;
		Bukkit.server = this;
		File list = new File(dir, "players.txt");
		if (list.exists()) {
			played.addAll(Files.readAllLines(list.toPath()));
		}
		plugins.put("PlaceholderAPI", new Plugin() { });
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
				.forEach(name -> commands.put(name, new Command()));
		((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
				.forEach((node, permission) -> defaults.put(node, String.valueOf(permission.getOrDefault("default", "op"))));
		String name = (String) description.get("name");
		plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
				.getDeclaredConstructor().newInstance();
		plugin.init(this, name, new File(dir, "plugins/" + name));
		plugins.put(name, plugin);
		plugin.onEnable();
		// Like a real server, it lets players in once the start-up work has run.
		async.submit(() -> { }).get();
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File(args.length > 0 ? args[0] : "."), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; server.running && (line = in.readLine()) != null; ) {
			try {
				server.line(line);
			} catch (Exception failure) {
				failure.printStackTrace();
			}
		}
		server.stop();
	}

	public void line(String line) throws Exception {
		String[] words = line.split(" ", 3);
		String rest = words.length > 2 ? words[2] : "";
		switch (words[0]) {
			case "join" -> join(player(words[1]));
			case "quit" -> quit(player(words[1]));
			case "op" -> player(words[1]).op = true;
			case "perm" -> player(words[1]).permissions.put(rest.split(" ")[0], !rest.endsWith(" false"));
			case "vanish" -> player(words[1]).vanished = true;
			case "tab" -> {
				String[] parts = line.substring(line.indexOf('/') + 1).split(" ", -1);
				Command command = commands.get(parts[0]);
				String[] args = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[] {""};
				print("[" + words[1] + " tab] "
						+ (command == null ? "" : String.join(" ", command.tabComplete(player(words[1]), parts[0], args))));
			}
			case "papi" -> print(PlaceholderAPI.setPlaceholders(player(words[1]), rest));
			case "world" -> {
				World world = new World(words[1]);
				worlds.add(world);
				call(new WorldLoadEvent(world));
			}
			case "wait" -> {
				for (int i = Integer.parseInt(words[1]); i > 0; i--) {
					Thread.sleep(50);
					tick();
				}
			}
			case "stop" -> stop();
			default -> {
				int slash = line.indexOf('/');
				Player player = slash > 0 ? player(words[0]) : null;
				if (slash < 0 || player != null && !player.online
						|| !dispatchCommand(player == null ? this : player, line.substring(slash + 1))) {
					print("Not run: " + line);
				}
			}
		}
	}

	private Player player(String name) {
		return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name));
	}

	private void join(Player player) throws Exception {
		if (player.online) {
			return;
		}
		player.playedBefore = !played.add(player.getName());
		if (!player.playedBefore) {
			Files.writeString(new File(dir, "players.txt").toPath(), player.getName() + "\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		player.online = true;
		PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game");
		call(event);
		broadcast(event.getJoinMessage());
	}

	/** The quit event fires while the player still counts as online, as on a real server. */
	private void quit(Player player) throws Exception {
		if (!player.online) {
			return;
		}
		PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
		call(event);
		player.online = false;
		broadcast(event.getQuitMessage());
	}

	private void broadcast(String line) {
		if (line == null) {
			return;
		}
		print(line);
		getOnlinePlayers().forEach(player -> player.sendMessage(line));
	}

	private void call(Object event) throws ReflectiveOperationException {
		for (Listener listener : listeners) {
			// Only public handler methods are found here, called in listener order; Bukkit also
			// finds non-public handlers and orders them by priority.
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
					method.setAccessible(true);
					method.invoke(listener, event);
				}
			}
		}
	}

	private void tick() {
		List<Runnable> due = new ArrayList<>();
		synchronized (tasks) {
			now++;
			tasks.removeIf(task -> task.due <= now && due.add(task.run));
		}
		due.forEach(Runnable::run);
	}

	private void stop() throws InterruptedException {
		if (!running) {
			return;
		}
		running = false;
		plugin.onDisable();
		async.shutdown();
		async.awaitTermination(10, TimeUnit.SECONDS);
	}

	public synchronized void print(String line) {
		out.println(line);
	}

	/** A node set on nobody: as plugin.yml declares it, op when undeclared. */
	public boolean permissionDefault(String node, boolean op) {
		String value = defaults.getOrDefault(node, "op");
		// A "not op" default grants the node to nobody in this stub; Bukkit grants such a node to
		// every non-op.
		return value.equals("true") || value.equals("op") && op;
	}

	public Server getPluginManager() {
		return this;
	}

	public void registerEvents(Listener listener, Plugin owner) {
		listeners.add(listener);
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public Command getPluginCommand(String name) {
		return commands.get(name);
	}

	public OfflinePlayer[] getOfflinePlayers() {
		// Builds fresh player objects each call, so online and played-before read false even for
		// players who are online; Bukkit reports their actual state.
		return played.stream().map(name -> new Player(this, name)).toArray(OfflinePlayer[]::new);
	}

	public List<Player> getOnlinePlayers() {
		return players.values().stream().filter(Player::isOnline).toList();
	}

	public Player getPlayer(UUID id) {
		return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
	}

	public CommandSender getConsoleSender() {
		return this;
	}

	@Override
	public void sendMessage(String message) {
		print("[CONSOLE] " + message);
	}

	@Override
	public boolean hasPermission(String node) {
		// Every node is granted in this stub; on Bukkit the console counts as an op, so a node
		// whose default is false is refused.
		return true;
	}

	@Override
	public String getName() {
		return "CONSOLE";
	}

	public List<World> getWorlds() {
		return worlds;
	}

	public boolean isPrimaryThread() {
		return Thread.currentThread() == thread;
	}

	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.split(" ");
		Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
		if (command != null) {
			command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
			return true;
		}
		// Other unknown commands return false silently here; Bukkit also sends the sender an
		// unknown-command message.
		if (!VANILLA.contains(words[0])) {
			return false;
		}
		// Vanilla commands are only printed here, never run.
		print("[server] " + line);
		return true;
	}

	public void runTask(Plugin owner, Runnable task) {
		runTaskLater(owner, task, 1);
	}

	public void runTaskLater(Plugin owner, Runnable task, long delay) {
		synchronized (tasks) {
			tasks.add(new Task(now + Math.max(1, delay), task));
		}
	}

	public void runTaskAsynchronously(Plugin owner, Runnable task) {
		async.execute(task);
	}

	/** Folia's global region, async and entity schedulers, which the plug-in calls only on Folia. */
	public void execute(Plugin owner, Runnable task) {
		runTask(owner, task);
	}

	public void runDelayed(Plugin owner, Consumer<Object> task, long delay) {
		runTaskLater(owner, () -> task.accept(null), delay);
	}

	public void runNow(Plugin owner, Consumer<Object> task) {
		runTaskAsynchronously(owner, () -> task.accept(null));
	}

	public void run(Plugin owner, Consumer<Object> task, Runnable retired) {
		// The retired callback is never called in this stub, and each task receives null where
		// Folia passes its scheduled task.
		runTask(owner, () -> task.accept(null));
	}
}
