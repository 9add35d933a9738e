// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * This is a concrete class here, while in Paper ItemMeta is an interface got from an ItemStack or
 * the item factory.
 */
public class ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private final PersistentDataContainer data;

    public ItemMeta() {
        data = new PersistentDataContainer();
    }

    public ItemMeta(ItemMeta other) {
        displayName = other.displayName;
        lore = other.lore;
        data = new PersistentDataContainer(other.data);
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public List<Component> lore() {
        return lore;
    }

    public void lore(List<? extends Component> lines) {
        lore = lines == null ? null : List.copyOf(lines);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
