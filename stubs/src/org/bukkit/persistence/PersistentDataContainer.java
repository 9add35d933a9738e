// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values;

    public PersistentDataContainer() {
        values = new HashMap<>();
    }

    public PersistentDataContainer(PersistentDataContainer other) {
        values = new HashMap<>(other.values);
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    /** Whether a value of this type is stored under the key. */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    /** The value, or null when none; a value of another type is an IllegalArgumentException. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value != null && !type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is not a "
                    + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }
}
