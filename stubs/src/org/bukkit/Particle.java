// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

public enum Particle {
    DUST, DUST_COLOR_TRANSITION, END_ROD;

    public static class DustOptions {
        private final Color color;

        public DustOptions(Color color, float size) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }
    }

    public static class DustTransition extends DustOptions {
        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
        }
    }
}
