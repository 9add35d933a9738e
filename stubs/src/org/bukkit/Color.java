// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >>> 24) != 0) {
            throw new IllegalArgumentException("Extraneous data in: " + Integer.toHexString(rgb));
        }
        return new Color(rgb);
    }

    public int asRGB() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
