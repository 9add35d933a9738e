// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {
    Collection<BoundingBox> getBoundingBoxes();
}
