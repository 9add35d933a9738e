// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Accepts any characters, where Bukkit rejects an invalid namespace or key.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
