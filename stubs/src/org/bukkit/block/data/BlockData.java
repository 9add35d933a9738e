// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
