// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    @Override
    public String toString() {
        return type + " " + (amplifier + 1) + " for " + duration + " ticks";
    }
}
