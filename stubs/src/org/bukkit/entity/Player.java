// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;

/**
 * A player and everything the server keeps of them across quits. What reaches the player (messages, sounds,
 * particles, effects, boss bars) is recorded in the public lists and reported to the server's output.
 */
public class Player extends HumanEntity implements CommandSender {
    /** A particle shown to this player. */
    public record Spawn(Particle particle, double x, double y, double z, Object data) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s@%.1f,%.1f,%.1f", particle, x, y, z);
        }
    }

    public final List<String> messages = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();
    public final List<Spawn> particles = new ArrayList<>();
    public final List<PotionEffect> effects = new ArrayList<>();
    public final Set<BossBar> bars = new LinkedHashSet<>();

    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private ItemStack cursor;
    private boolean op;
    private boolean online;
    private boolean dead;
    private boolean flying;
    private GameMode gameMode = GameMode.SURVIVAL;
    private EntityDamageEvent lastDamage;
    private final BossBar.Listener barWatch = new BossBar.Listener() {
        @Override
        public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
            reportBar(bar);
        }

        @Override
        public void bossBarProgressChanged(BossBar bar, float oldProgress, float newProgress) {
            reportBar(bar);
        }

        @Override
        public void bossBarColorChanged(BossBar bar, BossBar.Color oldColor, BossBar.Color newColor) {
            reportBar(bar);
        }
    };

    public Player(String name, Location location) {
        super(location);
        this.name = name;
        // The offline-mode UUID, so the same name is the same player after a restart.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    /** The boss bar as a line of text: name, progress and colour. */
    public static String describe(BossBar bar) {
        return String.format(Locale.ROOT, "%s | %.2f | %s", plain(bar.name()), bar.progress(), bar.color());
    }

    private void reportBar(BossBar bar) {
        Bukkit.getServer().report(this, "bar " + describe(bar));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(plain(message));
        Bukkit.getServer().report(this, plain(message));
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : Bukkit.getServer().permissionDefault(node, op);
    }

    /** Stand-in: overrides the default of one permission for this player. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public boolean isOnline() {
        return online;
    }

    /** Going offline, the client takes the boss bars shown to it along: nothing is hidden or reported. */
    public void setOnline(boolean value) {
        online = value;
        if (!value) {
            bars.forEach(bar -> bar.removeListener(barWatch));
            bars.clear();
        }
    }

    public boolean isDead() {
        return dead;
    }

    public void setDead(boolean value) {
        dead = value;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        flying = value;
    }

    /**
     * Always false, unlike Paper, which reports whether the player is gliding with elytra.
     */
    public boolean isGliding() {
        return false;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamage;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamage = event;
    }

    /**
     * A fixed 1.62 above the feet, where Paper uses the current eye height, which is lower when
     * sneaking or swimming.
     */
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack stack) {
        cursor = stack;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /**
     * Only the sound is kept and reported; location, category, volume and pitch are ignored, where
     * Paper plays the sound with them.
     */
    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound);
        Bukkit.getServer().report(this, "sound " + sound);
    }

    /**
     * Appends every effect, even one whose type is already listed, where Paper keeps one active
     * effect per type.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.add(effect);
        return true;
    }

    /**
     * Records position and data only; count, offsets, extra and force are dropped, and nothing
     * reaches a client.
     */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data,
                                  boolean force) {
        particles.add(new Spawn(particle, x, y, z, data));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bars.add(bar)) {
            bar.addListener(barWatch);
            reportBar(bar);
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bars.remove(bar)) {
            bar.removeListener(barWatch);
            Bukkit.getServer().report(this, "bar hidden");
        }
    }
}
