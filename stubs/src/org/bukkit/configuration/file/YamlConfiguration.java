// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/** Parsing is SnakeYAML's; unreadable or missing input gives an empty configuration and a logged warning. */
public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (NoSuchFileException e) {
            return new YamlConfiguration();
        } catch (IOException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                config.root = map;
            }
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration", e);
        }
        return config;
    }
}
