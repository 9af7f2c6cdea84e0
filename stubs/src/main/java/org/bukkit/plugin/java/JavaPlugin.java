// Stand-in for Bukkit's JavaPlugin, not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

	private Logger logger;
	private Server server;
	private File dataFolder;

	/** Called by the stand-in server before onEnable; the log goes to its console. */
	public final void init(Server server, String name, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
		logger = new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				server.print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ")
						+ record.getMessage());
			}
		};
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public Command getCommand(String name) {
		return server.getPluginCommand(name);
	}

	public void saveResource(String path, boolean replace) {
		File file = new File(dataFolder, path);
		if (file.exists() && !replace) {
			// Returns silently in this stub; Bukkit logs a warning that the file already exists.
			return;
		}
		file.getParentFile().mkdirs();
		// A missing resource ends in a NullPointerException from Files.copy here; Bukkit throws
		// IllegalArgumentException.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException failed) {
			throw new UncheckedIOException(failed);
		}
	}
}
