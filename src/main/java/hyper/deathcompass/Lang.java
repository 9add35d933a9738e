package hyper.deathcompass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Textos en Component vía MiniMessage con {@code <placeholder>} nombrados.
 *
 * Los idiomas empaquetados se guardan en {@code lang/<código>.yml} dentro de la
 * carpeta del plugin, y ese es el archivo que edita el usuario. La clave que
 * falte en tu archivo cae al idioma empaquetado y luego al inglés empaquetado.
 */
final class Lang {

    /** Idiomas que empaqueta el plugin. */
    static final String[] BUILT_IN = {"en", "es"};

    private final MiniMessage mini = MiniMessage.miniMessage();
    private final YamlConfiguration yml;
    private final Locale numbers;

    Lang(JavaPlugin plugin, String language) {
        // Archivos editables en la carpeta lang/ del plugin (no se sobreescriben).
        for (String code : BUILT_IN) {
            // Copies only missing files, so user edits survive a restart.
            if (!new File(plugin.getDataFolder(), "lang/" + code + ".yml").exists()) {
                plugin.saveResource("lang/" + code + ".yml", false);
            }
        }
        File file = new File(plugin.getDataFolder(), "lang/" + language + ".yml");
        // The language is reset too, so the default layers and number format follow English.
        if (!file.exists()) {
            plugin.getLogger().warning("lang/" + language + ".yml not found: using English.");
            file = new File(plugin.getDataFolder(), "lang/en.yml");
            language = "en";
        }
        this.yml = YamlConfiguration.loadConfiguration(file);

        // Capas de defaults, de más a menos específico:
        //   tu archivo → idioma empaquetado → inglés empaquetado
        YamlConfiguration pack = builtIn(plugin, language);
        YamlConfiguration embedded = builtIn(plugin, "en");
        // A language that is not bundled has no pack, so its missing keys fall straight to English.
        if (pack != null && embedded != null) pack.setDefaults(embedded);
        if (pack != null || embedded != null) yml.setDefaults(pack != null ? pack : embedded);

        // "es" formats decimals with a comma, so 1500 blocks becomes "1,5 km". Every other
        // language uses a dot.
        this.numbers = "es".equals(language)
                ? Locale.forLanguageTag("es-ES") : Locale.ROOT;
    }

    private static YamlConfiguration builtIn(JavaPlugin plugin, String code) {
        try (InputStream in = plugin.getResource("lang/" + code + ".yml")) {
            // No bundled file for this code.
            if (in == null) return null;
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not read the built-in lang/" + code + ".yml", exception);
            return null;
        }
    }

    /** Cadena cruda (MiniMessage) de una clave, con variables sin resolver. */
    String raw(String key) {
        // Read through the default layers; a key that no layer holds yields an empty string, not null.
        return Objects.requireNonNullElse(yml.getString(key), "");
    }

    /** Mensaje ya resuelto, sin cursiva salvo que el texto la pida. */
    Component get(String key, TagResolver... resolvers) {
        // Minecraft shows item names and lore in italics by default, so italics are cleared unless
        // the text sets them.
        return mini.deserialize(raw(key), resolvers)
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** Una "lista" de líneas (p. ej. lore) ya resuelta. */
    List<Component> list(String key, TagResolver... resolvers) {
        List<Component> lines = new ArrayList<>();
        for (String line : yml.getStringList(key)) {
            lines.add(mini.deserialize(line, resolvers)
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        return lines;
    }

    /** Nombre legible de la dimensión, traducido según el idioma del plugin. */
    String dimension(World world) {
        if (world == null) return raw("dimension.unknown");
        return switch (world.getKey().toString()) {
            case "minecraft:overworld" -> raw("dimension.overworld");
            case "minecraft:the_nether" -> raw("dimension.nether");
            case "minecraft:the_end" -> raw("dimension.end");
            // Any other dimension shows its world name untranslated.
            default -> world.getName();
        };
    }

    /** Locale para formatear números según el idioma activo. */
    Locale numbersLocale() {
        return numbers;
    }

    /** Distancia legible: bloques redondos, o km con un decimal a partir de 1000. */
    String distance(double blocks) {
        // 1234 becomes "1.2 km". Below 1000 the value is rounded, so 999.6 shows "1000 m".
        if (blocks >= 1000) {
            return String.format(numbers, "%.1f km", blocks / 1000.0);
        }
        return Math.round(blocks) + " m";
    }
}
