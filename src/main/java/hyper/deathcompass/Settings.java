/*
 * Holds every configuration value in one immutable record built by load. load reads each key with
 * a default, clamps numeric values into fixed ranges and parses the three colours from hexadecimal
 * strings. Because the record cannot change, new values require building a new instance.
 */
package hyper.deathcompass;

import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.configuration.file.FileConfiguration;

/** Configuración inmutable leída del archivo de configuración. */
record Settings(
        boolean enabled,
        String language,

        int giveDelayTicks,
        boolean giveWithKeepInventory,
        boolean skipVoidDeaths,

        double arrivalRadius,
        int expireMinutes,

        boolean handOnly,
        boolean trail,
        int trailLength,
        boolean bar,
        boolean beam,
        double beamDistance,
        boolean sound,
        double soundDistance,

        boolean walkingPath,
        int everyTicks,
        int radius,
        int maxNodes,
        double maxDistance,
        int searchesPerRun,

        boolean bonus,
        int bonusSeconds,
        int bonusLevel,

        Color trailColor,
        Color arrowColor,
        Color beamColor
) {
    /**
     * Missing keys take the given default, and out-of-range values are pulled to the nearest
     * bound: path.every-ticks 1 becomes 2 and guide.trail-length 100 becomes 48. The language code
     * is trimmed and lower-cased, so " ES " becomes "es".
     */
    static Settings load(FileConfiguration y) {
        return new Settings(
                y.getBoolean("enabled", true),
                y.getString("language", "en").trim().toLowerCase(Locale.ROOT),

                clamp(y.getInt("give.delay-ticks", 20), 1, 200),
                y.getBoolean("give.with-keep-inventory", false),
                y.getBoolean("give.skip-void-deaths", true),

                clamp(y.getDouble("pickup.arrival-radius", 3.0), 1, 16),
                clamp(y.getInt("pickup.expire-minutes", 0), 0, 525_600),

                y.getBoolean("guide.hand-only", true),
                y.getBoolean("guide.trail", true),
                clamp(y.getInt("guide.trail-length", 24), 6, 48),
                y.getBoolean("guide.bar", true),
                y.getBoolean("guide.beam", true),
                clamp(y.getDouble("guide.beam-distance", 96), 8, 256),
                y.getBoolean("guide.sound", true),
                clamp(y.getDouble("guide.sound-distance", 16), 4, 64),

                y.getBoolean("path.enabled", true),
                clamp(y.getInt("path.every-ticks", 5), 2, 20),
                clamp(y.getInt("path.radius", 28), 8, 100),
                clamp(y.getInt("path.max-nodes", 2500), 100, 20_000),
                clamp(y.getDouble("path.max-distance", 160), 16, 2048),
                clamp(y.getInt("path.searches-per-run", 1), 1, 8),

                y.getBoolean("recovery-bonus.enabled", false),
                clamp(y.getInt("recovery-bonus.seconds", 12), 1, 120),
                clamp(y.getInt("recovery-bonus.resistance-level", 4), 1, 5),

                color(y.getString("colors.trail"), 0x36E27F),
                color(y.getString("colors.arrows"), 0x8CFFB8),
                color(y.getString("colors.beam"), 0x5CFF9D)
        );
    }

    /**
     * Returns min when value is below it, max when above, otherwise value; assumes min is not
     * greater than max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Same bound rule for decimal settings such as distances and the arrival radius.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Accepts exactly six hex digits after trimming and removing every '#', so "#36E27F" and
     * "36e27f" both parse. Anything else, including a missing key or a three-digit form such as
     * "fff", falls back to the default colour.
     */
    private static Color color(String hex, int fallback) {
        if (hex != null) {
            String clean = hex.trim().replace("#", "");
            if (clean.matches("[0-9A-Fa-f]{6}")) {
                return Color.fromRGB(Integer.parseInt(clean, 16));
            }
        }
        return Color.fromRGB(fallback);
    }
}
