// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Values by dotted path. The getters that take a default return it whenever the path is absent from this
 * configuration; getString(path) and getStringList(path) fall back to the configuration set by setDefaults.
 */
public abstract class FileConfiguration {
    protected Map<?, ?> root = Map.of();
    private FileConfiguration defaults;

    public void setDefaults(FileConfiguration value) {
        defaults = value;
    }

    private Object own(String path) {
        Object value = root;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return value;
    }

    /** The value at the path here, else in the defaults, else null. */
    public Object get(String path) {
        Object value = own(path);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    private static boolean scalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character;
    }

    public String getString(String path) {
        Object value = get(path);
        return scalar(value) ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return scalar(value) ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return own(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean b ? b : def;
    }

    /** The scalars of the list at the path, empty when there is none. */
    public List<String> getStringList(String path) {
        List<String> lines = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (scalar(item)) {
                    lines.add(item.toString());
                }
            }
        }
        return lines;
    }
}
