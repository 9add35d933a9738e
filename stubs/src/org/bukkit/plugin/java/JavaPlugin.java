// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Stand-in: what the server hands the plug-in before onEnable. */
    public final void init(String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String command) {
        // Commands are looked up by exact name only; Paper lowercases the name and also tries the
        // plug-in's namespaced form.
        return commands.get(command);
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /** Copies a resource of the jar into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because it already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // An I/O failure is thrown here; Paper logs it as severe and returns.
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** The data folder's config.yml, over the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }
}
