// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.util;

public class BoundingBox {
    private final double maxY;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.maxY = Math.max(y1, y2);
    }

    public double getMaxY() {
        return maxY;
    }
}
