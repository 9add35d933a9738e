// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

public enum Particle {
    DUST, DUST_COLOR_TRANSITION, END_ROD;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }

        public Color getToColor() {
            return toColor;
        }
    }
}
