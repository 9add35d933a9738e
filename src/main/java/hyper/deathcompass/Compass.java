package hyper.deathcompass;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Allay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Owns the Death Compass item and each player's pending death point: recording it on death, giving the compass on
 * respawn or on command, clearing it on arrival or expiry, and keeping it across relogs through the player's
 * PersistentData.
 */
final class Compass implements Listener {

    private final DeathCompassPlugin plugin;
    private final NamespacedKey itemKey;
    private final NamespacedKey playerKey;
    /**
     * Keyed by player UUID and filled only for players who are online; the persistent copy on the
     * player is what survives a quit or restart.
     */
    private final Map<UUID, DeathPoint> active = new HashMap<>();

    Compass(DeathCompassPlugin plugin) {
        this.plugin = plugin;
        // Changing either key name orphans every compass and stored point already out there, since
        // lookups go only by these keys.
        this.itemKey = new NamespacedKey(plugin, "death");
        this.playerKey = new NamespacedKey(plugin, "death_point");
    }

    /* --------------------------------------------------------------------- state */

    /** The player's pending death point, or {@code null}. */
    DeathPoint point(Player player) {
        return active.get(player.getUniqueId());
    }

    /**
     * Replaces the player's pending point, and with it the copy stamped on their PersistentData, in one step.
     * {@code null} clears both.
     */
    private void setPoint(Player player, DeathPoint point) {
        if (point == null) {
            active.remove(player.getUniqueId());
            player.getPersistentDataContainer().remove(playerKey);
            return;
        }
        active.put(player.getUniqueId(), point);
        player.getPersistentDataContainer().set(playerKey, PersistentDataType.STRING, point.encode());
    }

    int tracked() {
        return active.size();
    }

    /* --------------------------------------------------------------- item identity */

    /** Whether the stack is a death compass made by this plugin. */
    boolean isCompass(ItemStack stack) {
        // A plain recovery compass is ignored; only stacks tagged with a LONG under itemKey count,
        // so the drop, click and removal rules never touch vanilla compasses.
        return stack != null && stack.getType() == Material.RECOVERY_COMPASS && stack.hasItemMeta()
                && stack.getItemMeta().getPersistentDataContainer().has(itemKey, PersistentDataType.LONG);
    }

    private long idOf(ItemStack stack) {
        Long id = stack.getItemMeta().getPersistentDataContainer().get(itemKey, PersistentDataType.LONG);
        // Callers reach this only after isCompass, so the MIN_VALUE fallback is not expected in
        // practice.
        return id == null ? Long.MIN_VALUE : id;
    }

    /* ------------------------------------------------------------- finding items */

    boolean has(Player player) {
        // The cursor is checked as well because a compass picked up mid-click is in no inventory
        // slot.
        for (ItemStack stack : player.getInventory().getContents()) {
            if (isCompass(stack)) {
                return true;
            }
        }
        return isCompass(player.getItemOnCursor());
    }

    /** Whether the compass is in either hand. */
    boolean holds(Player player) {
        var inv = player.getInventory();
        return isCompass(inv.getItemInMainHand()) || isCompass(inv.getItemInOffHand());
    }

    /** Removes every compass except {@code keep}; {@code keep == null} removes them all. Returns the count. */
    private int remove(Player player, Long keep) {
        int removed = 0;
        var inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            // idOf returns a primitive, so keep is unboxed and compared by value rather than by
            // Long identity.
            if (isCompass(contents[i]) && (keep == null || keep != idOf(contents[i]))) {
                inv.setItem(i, null);
                removed++;
            }
        }
        ItemStack cursor = player.getItemOnCursor();
        if (isCompass(cursor) && (keep == null || keep != idOf(cursor))) {
            player.setItemOnCursor(null);
            removed++;
        }
        return removed;
    }

    /* ----------------------------------------------------------------- granting */

    private ItemStack create(DeathPoint point, Location death) {
        Lang lang = plugin.lang();
        ItemStack stack = new ItemStack(Material.RECOVERY_COMPASS);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(lang.get("item.name"));
        meta.lore(lang.list("item.lore",
                Placeholder.unparsed("coords", point.coords()),
                Placeholder.unparsed("dimension", lang.dimension(death.getWorld()))));
        // The stack carries the point's id so load and tick can tell the current compass from
        // stale copies of an older death.
        meta.getPersistentDataContainer().set(itemKey, PersistentDataType.LONG, point.id());
        stack.setItemMeta(meta);
        return stack;
    }

    private boolean give(Player player, DeathPoint point) {
        Location death = point.location();
        if (death == null) {
            return false;
        }
        ItemStack compass = create(point, death);
        // addItem returns the leftovers, so an empty map means the whole compass fit.
        if (player.getInventory().addItem(compass).isEmpty()) {
            return true;
        }
        // Falls back to an empty off hand; otherwise nothing is given and the caller reports no
        // room.
        if (player.getInventory().getItemInOffHand().getType().isAir()) {
            player.getInventory().setItemInOffHand(compass);
            return true;
        }
        return false;
    }

    /* -------------------------------------------------------------- death & respawn */

    /** Strips every compass from drops and the keepInventory list before monitors can see or release them. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeathEarly(PlayerDeathEvent event) {
        // LOWEST runs before other plugins see the drops, so a compass for the old death is never
        // dropped or kept through keepInventory; a new one is issued on respawn.
        event.getDrops().removeIf(this::isCompass);
        event.getItemsToKeep().removeIf(this::isCompass);
        remove(event.getPlayer(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        Settings settings = plugin.settings();
        Location death = player.getLocation();

        // && binds tighter than ||, so the null check guards getCause; below the world's minimum
        // height counts as void whatever the cause.
        boolean voidDeath = death.getY() < death.getWorld().getMinHeight()
                || player.getLastDamageCause() != null
                && player.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.VOID;

        DeathPoint point = null;
        boolean granted = settings.enabled()
                && player.hasPermission("hyperdeathcompass.use")
                && (settings.giveWithKeepInventory() || !event.getKeepInventory());

        if (granted) {
            if (voidDeath && settings.skipVoidDeaths()) {
                // No point is made for a skipped void death, so setPoint below clears any earlier
                // one too.
                plugin.later(player, settings.giveDelayTicks(), () -> player.sendMessage(plugin.lang().get("void")));
            } else {
                point = DeathPoint.of(System.currentTimeMillis(), death);
            }
        }

        // Always replaces, so a death that grants no point releases the old one.
        setPoint(player, point);
        plugin.guide().stop(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Checked after the delay because by then the point may be cleared, a compass may already
        // be held, or the player may have died again.
        plugin.later(player, plugin.settings().giveDelayTicks(), () -> {
            DeathPoint point = point(player);
            if (point == null || has(player) || player.isDead()) {
                return;
            }
            Location death = point.location();
            if (death == null) {
                // No location available; the point is kept.
                return;
            }
            // Same world first, since Location.distance throws across worlds; respawning within
            // arrivalRadius counts as arrival and no compass is given.
            if (death.getWorld().equals(player.getWorld())
                    && death.distance(player.getLocation()) <= plugin.settings().arrivalRadius()) {
                setPoint(player, null);
                return;
            }
            // The point is kept when there is no room, so the command can restore the compass
            // later.
            if (!give(player, point)) {
                player.sendMessage(plugin.lang().get("no-room"));
                return;
            }
            Lang lang = plugin.lang();
            player.sendMessage(lang.get("given",
                    Placeholder.unparsed("coords", point.coords()),
                    Placeholder.unparsed("dimension", lang.dimension(death.getWorld()))));
            player.playSound(player.getLocation(), Sound.ITEM_LODESTONE_COMPASS_LOCK, SoundCategory.PLAYERS, 0.7f, 1.1f);
        });
    }

    /* --------------------------------------------------------------------- restore */

    void restore(Player player) {
        DeathPoint point = point(player);
        // A point whose location is null counts as nothing to restore.
        if (point == null || point.location() == null) {
            player.sendMessage(plugin.lang().get("nothing"));
            return;
        }
        if (has(player)) {
            player.sendMessage(plugin.lang().get("already"));
            return;
        }
        if (!give(player, point)) {
            player.sendMessage(plugin.lang().get("no-room"));
            return;
        }
        player.sendMessage(plugin.lang().get("restored"));
        player.playSound(player.getLocation(), Sound.ITEM_LODESTONE_COMPASS_LOCK, SoundCategory.PLAYERS, 0.7f, 1.1f);
    }

    /* ------------------------------------------------------------------- lifecycle */

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        load(event.getPlayer());
    }

    private void load(Player player) {
        // Read from the player's own data, so a point made before a quit or restart comes back on
        // join.
        DeathPoint point = DeathPoint.decode(
                player.getPersistentDataContainer().get(playerKey, PersistentDataType.STRING));
        if (point == null) {
            // No stored death point; purge any orphaned compass.
            player.getPersistentDataContainer().remove(playerKey);
            remove(player, null);
            return;
        }
        // Put straight into the map; the stored copy already matches, so setPoint is not needed.
        active.put(player.getUniqueId(), point);
        // Keep only the compass matching the stored point.
        remove(player, point.id());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only memory is dropped; the persistent copy stays for the next join.
        active.remove(event.getPlayer().getUniqueId());
    }

    void loadOnline() {
        // Covers players already online when the plugin is enabled.
        for (Player player : Bukkit.getOnlinePlayers()) {
            load(player);
        }
    }

    /* -------------------------------------------------------------------- ticking */

    /** Expires stale points and clears points whose target has been reached. */
    void tick() {
        Settings settings = plugin.settings();
        long now = System.currentTimeMillis();

        // Iterates a copy because setPoint removes entries from active during the loop. Map.copyOf
        // rejects null values, which setPoint and load never store.
        for (var entry : Map.copyOf(active).entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Dead players are skipped so the compass is not cleared or rewarded before respawn.
            if (player == null || player.isDead()) {
                continue;
            }
            DeathPoint point = entry.getValue();

            // Drop any compass that does not match the tracked point.
            remove(player, point.id());

            // expireMinutes of zero or less disables expiry. tick treats point.id() as the death
            // time in milliseconds; 30 minutes gives 30 * 60_000 = 1,800,000 ms, and the long
            // literal keeps the product from overflowing int.
            if (settings.expireMinutes() > 0 && now - point.id() > settings.expireMinutes() * 60_000L) {
                setPoint(player, null);
                plugin.guide().stop(player);
                // The expiry message is only sent if a compass was actually taken away.
                if (remove(player, null) > 0) {
                    player.sendMessage(plugin.lang().get("expired"));
                }
                continue;
            }

            Location death = point.location();
            // World is compared before distance for the same reason as on respawn.
            if (death == null || !death.getWorld().equals(player.getWorld())
                    || death.distance(player.getLocation()) > settings.arrivalRadius()) {
                continue;
            }
            arrive(player);
        }
    }

    /**
     * Clears the point and the active guidance, grants the optional resistance bonus, and plays the arrival
     * effects.
     */
    private void arrive(Player player) {
        Settings settings = plugin.settings();
        // The point is cleared before anything else, so arrival happens only once even if the
        // effects below fail.
        setPoint(player, null);
        plugin.guide().stop(player);

        // Only reward arrival when a compass was actually carried.
        if (remove(player, null) == 0) {
            return;
        }
        Lang lang = plugin.lang();
        if (settings.bonus()) {
            // Seconds to ticks; -1 because the potion API counts the base level as zero.
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, settings.bonusSeconds() * 20,
                    settings.bonusLevel() - 1, false, true, true));
            player.sendMessage(lang.get("arrived-bonus",
                    Placeholder.unparsed("seconds", String.valueOf(settings.bonusSeconds())),
                    Placeholder.unparsed("level", roman(settings.bonusLevel()))));
        } else {
            player.sendMessage(lang.get("arrived"));
        }
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.PLAYERS, 0.8f, 1.3f);
        ring(player, settings.beamColor());
    }

    private static String roman(int level) {
        // Only levels 1 to 4 are spelled out; every other value, zero and negatives included,
        // shows as V.
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            default -> "V";
        };
    }

    /** A rising, narrowing spiral of the configured colour around the player. */
    private void ring(Player player, Color color) {
        // The centre is fixed at arrival, so the spiral stays in place while the player moves.
        Location center = player.getLocation();
        World world = center.getWorld();
        Particle.DustTransition dust = new Particle.DustTransition(color, Color.WHITE, 1.0f);
        // A one-element array lets the repeating lambda keep a mutable frame counter.
        int[] frame = {0};
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            // Frames 0 to 14 run one tick apart, so the effect lasts 15 ticks. It ends early if
            // the player logs off.
            if (frame[0] > 14 || !player.isOnline()) {
                task.cancel();
                return;
            }
            // At frame 14 the ring is 2.24 blocks up with radius 0.9 - 0.42 = 0.48.
            double rise = frame[0] * 0.16;
            double spread = 0.9 - frame[0] * 0.03;
            // 18 particles per frame sit 20 degrees apart, with the ring turning 0.3 rad each
            // frame.
            for (int p = 0; p < 18; p++) {
                double angle = frame[0] * 0.3 + p * Math.PI * 2 / 18;
                // Spawned through the player, so only the arriving player sees the spiral.
                player.spawnParticle(Particle.DUST_COLOR_TRANSITION,
                        center.getX() + Math.cos(angle) * spread, center.getY() + rise,
                        center.getZ() + Math.sin(angle) * spread, 1, 0, 0, 0, 0, dust, true);
            }
            // The END_ROD burst goes to the world and shows on frames 0, 3, 6, 9 and 12.
            if (frame[0] % 3 == 0) {
                world.spawnParticle(Particle.END_ROD, center.getX(), center.getY() + 1, center.getZ(), 3,
                        0.4, 0.5, 0.4, 0.02, null, true);
            }
            frame[0]++;
        }, 0L, 1L);
    }

    /* ------------------------------------------------------------------- anchoring */

    private void denied(Player player) {
        player.sendMessage(plugin.lang().get("no-drop"));
    }

    /** The compass cannot be dropped. */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (!isCompass(event.getItemDrop().getItemStack())) {
            return;
        }
        event.setCancelled(true);
        denied(event.getPlayer());
    }

    private static boolean isBundle(ItemStack stack) {
        // Matching by name suffix also catches every dyed bundle.
        return stack != null && stack.getType().name().endsWith("BUNDLE");
    }

    /** Whether the top inventory is anything other than the player's own grid or the creative grid. */
    private static boolean foreign(org.bukkit.inventory.Inventory top) {
        // CRAFTING is the top inventory shown when a player opens only their own inventory.
        return top.getType() != org.bukkit.event.inventory.InventoryType.CRAFTING
                && top.getType() != org.bukkit.event.inventory.InventoryType.CREATIVE;
    }

    /**
     * Keeps the compass out of bundles and out of any menu other than the player's own. Clicks on a slot of the top
     * inventory and shift-clicks that would move the compass into it are denied; clicks below are left alone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        ItemStack current = event.getCurrentItem();
        ItemStack cursor = event.getCursor();

        // A bundle could swallow the compass in any menu at all.
        if (isCompass(cursor) && isBundle(current) || isCompass(current) && isBundle(cursor)) {
            event.setCancelled(true);
            denied(player);
            return;
        }

        var top = event.getView().getTopInventory();
        if (!foreign(top)) {
            return; // only the player's own inventory is open
        }
        boolean holdsCompass = isCompass(current) || isCompass(cursor);
        // A number key swaps the hotbar item into the hovered slot, so the compass may come from
        // the hotbar rather than the cursor or slot.
        if (event.getClick() == ClickType.NUMBER_KEY && event.getHotbarButton() >= 0) {
            holdsCompass |= isCompass(player.getInventory().getItem(event.getHotbarButton()));
        }
        // The offhand swap key moves the off hand item into the hovered slot.
        if (event.getClick() == ClickType.SWAP_OFFHAND) {
            holdsCompass |= isCompass(player.getInventory().getItemInOffHand());
        }
        if (!holdsCompass) {
            return;
        }
        // A slot in the top menu, or a shift-click that would move the compass into it.
        boolean intoTop = event.getRawSlot() >= 0 && event.getRawSlot() < top.getSize();
        // MOVE_TO_OTHER_INVENTORY is how a shift-click from below would carry the compass into the
        // menu.
        if (intoTop || event.getAction() == org.bukkit.event.inventory.InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            event.setCancelled(true);
            denied(player);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        // The old cursor is the stack being spread by the drag.
        if (!isCompass(event.getOldCursor())) {
            return;
        }
        var top = event.getView().getTopInventory();
        if (!foreign(top)) {
            return; // dragging within the player's own grid is just carrying
        }
        // One target slot in the top inventory cancels the whole drag.
        for (int raw : event.getRawSlots()) {
            if (raw < top.getSize()) {
                event.setCancelled(true);
                if (event.getWhoClicked() instanceof Player player) {
                    denied(player);
                }
                return;
            }
        }
    }

    /** The item in the hand that triggered the event. */
    private ItemStack inHand(Player player, org.bukkit.inventory.EquipmentSlot hand) {
        // Any hand other than OFF_HAND is read as the main hand.
        return hand == org.bukkit.inventory.EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
    }

    /** Stops a held compass from being put into an item frame or given to an allay. */
    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        // Item frames hold the item and allays take it, so either would take the compass out of
        // the inventory.
        if (!(event.getRightClicked() instanceof ItemFrame) && !(event.getRightClicked() instanceof Allay)) {
            return;
        }
        if (!isCompass(inHand(event.getPlayer(), event.getHand()))) {
            return;
        }
        event.setCancelled(true);
        denied(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onArmorStand(org.bukkit.event.player.PlayerArmorStandManipulateEvent event) {
        // getPlayerItem is the stack the player would put on the stand.
        if (!isCompass(event.getPlayerItem())) {
            return;
        }
        event.setCancelled(true);
        denied(event.getPlayer());
    }

    /** Stops the compass from being stashed in a pot or shelf by right-clicking the block. */
    @EventHandler(ignoreCancelled = true)
    public void onInteractBlock(org.bukkit.event.player.PlayerInteractEvent event) {
        // Only right clicks on a block can insert an item; the hand can be null for some
        // interactions.
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK || event.getHand() == null) {
            return;
        }
        org.bukkit.block.Block block = event.getClickedBlock();
        if (block == null || !isCompass(inHand(event.getPlayer(), event.getHand()))) {
            return;
        }
        String type = block.getType().name().toUpperCase(java.util.Locale.ROOT);
        // Pots and shelves hold items, so the compass could be stashed inside.
        if (block.getType() == Material.DECORATED_POT || type.endsWith("_SHELF")) {
            event.setCancelled(true);
            denied(event.getPlayer());
        }
    }
}
