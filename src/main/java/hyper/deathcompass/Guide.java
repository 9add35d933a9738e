/*
 * Drives per-player guidance for players who carry the compass and have a live death point. Each
 * call to run advances the tick counter by every and hands each eligible player to guide. guide
 * updates the boss bar, may refresh a walkable route through trail, draws particles through draw
 * and dot, and plays the beam and chime effects. All per-player data lives in the states map keyed
 * by player id, including idle entries that only remember the last start sound. Route searches
 * share a per-run budget across players, and their cost feeds counters that stats reports and
 * resetStats zeroes.
 */
package hyper.deathcompass;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Motor de guía. Corre cada N ticks y para cada jugador que lleva una brújula
 * con destino vivo:
 * <ul>
 *   <li>la BossBar con la flecha relativa a la mirada y la distancia;</li>
 *   <li>y el camino: partículas siguiendo la ruta caminable real cuando se puede.</li>
 * </ul>
 *
 * La ruta (WalkPath) rodea muros y valles en lugar de cruzarlos. Mientras sea
 * válida se reutiliza; se la recalcula poco y solo dentro de un presupuesto por
 * ciclo. Cuando no hay ruta cerca (muerte lejana, paredes cerradas) las
 * partículas vuelven a la línea recta punteada.
 */
final class Guide {

    /** Flechas de 8 direcciones, índice 0 = hacia donde mira el jugador. */
    private static final String[] ARROWS = {
            "↑", "↗", "→", "↘", "↓", "↙", "←", "↖"
    };

    /**
     * WALK follows a searched route. DIRECT means the ground cannot be walked: flying, gliding,
     * riding, or walking paths turned off. FAR means the target is beyond maxDistance. BLOCKED
     * means the last search ended incomplete near the target or at the node limit. FAR and BLOCKED
     * turn the bar yellow and add a note.
     */
    private enum Mode { WALK, DIRECT, FAR, BLOCKED }

    /** Estado del guiado por jugador; sobrevive a los ciclos mientras guía. */
    private static final class State {
        /**
         * True while the player is being guided; false in the idle state that stop leaves behind,
         * which makes the next cycle count as a start.
         */
        boolean guiding;
        List<WalkPath.Point> path = List.of();
        World pathWorld;
        Location pathTarget;
        /**
         * pathTick and startSound begin at a quarter of Long.MIN_VALUE, so tick minus them is huge
         * without overflowing. That makes the first search and the first start sound due at once.
         */
        long pathTick = Long.MIN_VALUE / 4;
        boolean complete;
        boolean blocked;
        /**
         * Offset added to path indices so the moving arrow pattern keeps its phase when a fresh
         * route starts where the player stood on the old one.
         */
        int base;
        /**
         * Largest distance seen since this state was created; it is the denominator of the bar
         * progress and never decreases.
         */
        double start;
        /**
         * Tick at or after which the next chime may play.
         */
        long nextPing;
        long startSound = Long.MIN_VALUE / 4;
        BossBar bar;
        /**
         * Last text sent to the bar, compared before resending.
         */
        Component barText;
    }

    private final DeathCompassPlugin plugin;
    private final Map<UUID, State> states = new HashMap<>();

    /**
     * Advances by every on each run, so the 200, 60 and 20 tick thresholds and nextPing are
     * measured in the same unit.
     */
    private long tick;
    private int every = 5;

    /**
     * Search counters read by stats; resetStats zeroes them but leaves tick and states alone.
     */
    private long searches;
    private long totalNanos;
    private long maxNanos;
    private long totalNodes;
    private int maxNodes;
    Guide(DeathCompassPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * draw and beam divide tick by every to get their pulse, so changing it also shifts the
     * current pulse count.
     */
    void setEvery(int value) {
        this.every = value;
    }

    /** {@code búsquedas|promedioMs|maxMs|nodosProm|nodosMax|guiados}. */
    String stats() {
        // Example: 4 searches totalling 6,000,000 ns give an average of 1.500 ms. With zero
        // searches both averages are 0 instead of dividing by zero.
        double avgMs = searches == 0 ? 0 : totalNanos / 1_000_000.0 / searches;
        double avgNodes = searches == 0 ? 0 : (double) totalNodes / searches;
        // The last field counts only guiding states, so idle entries left by stop are excluded.
        return String.format(Locale.ROOT, "%d|%.3f|%.3f|%.0f|%d|%d",
                searches, avgMs, maxNanos / 1_000_000.0, avgNodes, maxNodes,
                states.values().stream().filter(state -> state.guiding).count());
    }

    void resetStats() {
        searches = totalNanos = maxNanos = 0;
        totalNodes = 0;
        maxNodes = 0;
    }

    /** Termina la guía de un jugador y borra su BossBar. */
    void stop(Player player) {
        // The bar is hidden here because the idle state put back below holds no bar reference.
        State state = states.remove(player.getUniqueId());
        if (state != null && state.bar != null) {
            player.hideBossBar(state.bar);
        }
        // An idle state keeps the last start sound, so a quick restart stays within its 200 ticks.
        if (state != null) {
            states.computeIfAbsent(player.getUniqueId(), ignored -> new State()).startSound = state.startSound;
        }
    }

    void stopAll() {
        // Iterates over a copy because stop removes and re-inserts entries. Offline players are
        // skipped, and the clear that follows drops their states along with the idle entries stop
        // just added.
        for (UUID id : Map.copyOf(states).keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) stop(player);
        }
        states.clear();
    }

    /** Olvida el estado del jugador sin tocar la barra. */
    void forget(UUID id) {
        // Unlike stop, leaves no idle entry, so a new state starts with the sentinel startSound
        // and plays the start sound at once.
        states.remove(id);
    }

    // ----- ciclo -----

    private boolean carries(Player player, Settings settings) {
        Compass compass = plugin.compass();
        // With hand-only set the compass must be held; otherwise compass.has decides.
        return settings.handOnly() ? compass.holds(player) : compass.has(player);
    }

    void run() {
        tick += every;
        Settings settings = plugin.settings();
        // searchesPerRun is clamped to at least 1, so each run allows at least one search, and
        // players visited earlier get first claim on it.
        int budget = settings.searchesPerRun();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // There is no target when the plugin is disabled, the player is dead or spectating,
            // has no death point, or is not carrying the compass as configured. A guiding player
            // in that case is stopped; an idle entry is left as is.
            DeathPoint death = !settings.enabled() || player.isDead()
                    || player.getGameMode() == GameMode.SPECTATOR
                    ? null : plugin.compass().point(player);
            Location target = death != null && carries(player, settings)
                    ? death.location() : null;

            if (target == null) {
                if (states.containsKey(id) && states.get(id).guiding) stop(player);
                continue;
            }

            State state = states.computeIfAbsent(id, ignored -> new State());
            // True both for a brand-new state and for the idle one left by stop, which triggers
            // the start sound check in guide.
            boolean starting = !state.guiding;
            state.guiding = true;
            // Once the budget is spent, canSearch is false, but the player still gets the bar and
            // particles from the existing route.
            if (guide(player, state, target, starting, settings, budget > 0)) {
                budget--;
            }
        }
    }

    /**
     * Guía a un jugador. Devuelve si realizó una búsqueda de camino este ciclo
     * (las búsquedas se reparten entre jugadores).
     */
    private boolean guide(Player player, State state, Location target,
                          boolean starting, Settings settings, boolean canSearch) {
        Location feet = player.getLocation();
        Lang lang = plugin.lang();

        // Plays the start sound at most once per 200 ticks; because stop preserves startSound, a
        // quick stop and restart stays silent.
        if (starting && tick - state.startSound > 200) {
            state.startSound = tick;
            if (settings.sound()) {
                player.playSound(feet, Sound.ITEM_LODESTONE_COMPASS_LOCK,
                        SoundCategory.PLAYERS, 0.35f, 1.4f);
            }
        }

        // In another world the cached route is dropped and a full red bar names the target's
        // dimension, with no search, particles or sound this cycle.
        if (!target.getWorld().equals(feet.getWorld())) {
            state.path = List.of();
            state.pathWorld = null;
            bar(player, state, settings, lang.get("bar.other-world",
                    Placeholder.unparsed("dimension",
                            lang.dimension(target.getWorld()).toUpperCase(lang.numbersLocale()))),
                    1f, BossBar.Color.RED);
            return false;
        }

        double dx = target.getX() - feet.getX();
        double dy = target.getY() - feet.getY();
        double dz = target.getZ() - feet.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double real = Math.sqrt(horizontal * horizontal + dy * dy);
        state.start = Math.max(state.start, real);

        boolean searched = false;
        Mode mode = Mode.WALK;
        // Within 2.5 blocks horizontally there is no trail and the route is dropped; mode stays
        // WALK, so the bar stays green.
        if (settings.trail() && horizontal > 2.5) {
            // One-element array used as an out-parameter so trail can return both whether it
            // searched and the mode.
            Mode[] modeRef = {Mode.WALK};
            searched = trail(player, state, target, feet, real, horizontal,
                    settings, canSearch, modeRef);
            mode = modeRef[0];
        } else {
            state.path = List.of();
        }

        // Example: start 100 and real 25 give 1 - 25/100 = 0.75. With start under 8, such as real
        // 4, the denominator 8 gives 0.5. The 0.02 floor keeps a sliver visible.
        float progress = (float) Math.max(0.02, Math.min(1.0,
                1.0 - real / Math.max(8.0, state.start)));
        BossBar.Color color = mode == Mode.FAR || mode == Mode.BLOCKED
                ? BossBar.Color.YELLOW : BossBar.Color.GREEN;
        bar(player, state, settings, barText(lang, feet, dx, dy, dz, horizontal, mode),
                progress, color);

        // Rayo vertical sobre el destino.
        if (settings.beam() && real <= settings.beamDistance()) {
            beam(player, target, real, settings);
        }
        // Un chime suave que se acelera al acercarte y suena desde la dirección del destino.
        if (settings.sound() && real <= settings.soundDistance() && tick >= state.nextPing) {
            // Example with soundDistance 16 and real 8: ratio 0.5, next chime in 6 + 15 = 21 ticks
            // at pitch 0.9 + 0.4 = 1.3. Getting closer shortens the gap toward 6 and raises the
            // pitch toward 1.7.
            double ratio = Math.min(1.0, real / settings.soundDistance());
            state.nextPing = tick + Math.round(6 + 30 * ratio);
            // Places the sound up to 3 blocks from the eyes along the unit vector toward the
            // target. length is floored at 0.001 to avoid dividing by zero on the target itself.
            double length = Math.max(0.001, real);
            double offset = Math.min(real, 3.0);
            player.playSound(player.getEyeLocation().add(
                            dx / length * offset, dy / length * offset, dz / length * offset),
                    Sound.BLOCK_NOTE_BLOCK_CHIME, SoundCategory.PLAYERS,
                    0.35f, (float) (0.9 + 0.8 * (1 - ratio)));
        }

        return searched;
    }

    /** La línea de la BossBar: flecha relativa a tu mirada + distancia (+ nota). */
    private Component barText(Lang lang, Location feet, double dx, double dy, double dz,
                              double horizontal, Mode mode) {
        String arrow;
        double distance;
        // When the target is nearly straight above or below (under 3 horizontal, at least 3
        // vertical), shows ▲ or ▼ with the vertical distance instead of a compass arrow.
        if (horizontal < 3 && Math.abs(dy) >= 3) {
            arrow = dy > 0 ? "▲" : "▼";
            distance = Math.abs(dy);
        } else {
            distance = horizontal;
            // atan2(-dx, dz) matches the yaw convention where 0 is +Z and 90 is -X, and relative
            // is wrapped into [-180, 180). Example: bearing 90 and yaw 0 give 90/45 = 2, arrow
            // "→"; relative -135 rounds to -3, and floorMod gives 5, "↙".
            double bearing = Math.toDegrees(Math.atan2(-dx, dz));
            double relative = ((bearing - feet.getYaw()) % 360 + 540) % 360 - 180;
            int index = Math.floorMod((int) Math.round(relative / 45.0), 8);
            arrow = ARROWS[index];
        }

        Component height = Component.empty();
        // Adds the height note only when the horizontal arrow is shown and the height gap is at
        // least 4.
        if (Math.abs(dy) >= 4 && horizontal >= 3) {
            height = lang.get("bar.height",
                    Placeholder.unparsed("updown", dy > 0 ? "▲" : "▼"),
                    Placeholder.unparsed("height", lang.distance(Math.abs(dy))));
        }
        Component note = switch (mode) {
            case FAR -> lang.get("bar.note-far");
            case BLOCKED -> lang.get("bar.note-blocked");
            case WALK, DIRECT -> Component.empty();
        };
        return lang.get("bar.guide",
                Placeholder.unparsed("arrow", arrow),
                Placeholder.unparsed("distance", lang.distance(distance)),
                Placeholder.component("height", height),
                Placeholder.component("note", note));
    }

    private void bar(Player player, State state, Settings settings, Component text,
                     float progress, BossBar.Color color) {
        // With the bar disabled, any existing bar is hidden and dropped, so re-enabling creates a
        // fresh one.
        if (!settings.bar()) {
            if (state.bar != null) {
                player.hideBossBar(state.bar);
                state.bar = null;
            }
            return;
        }
        // Clamps again because callers pass values such as 1f directly.
        float value = Math.max(0, Math.min(1, progress));
        if (state.bar == null) {
            state.bar = BossBar.bossBar(text, value, color, BossBar.Overlay.NOTCHED_10);
            state.barText = text;
            player.showBossBar(state.bar);
            return;
        }
        // Evita reenviar paquetes cuando nada cambió.
        if (!text.equals(state.barText)) {
            state.bar.name(text);
            state.barText = text;
        }
        // Ignores progress changes under 0.004 so small movements send no update.
        if (Math.abs(state.bar.progress() - value) > 0.004) {
            state.bar.progress(value);
        }
        if (state.bar.color() != color) {
            state.bar.color(color);
        }
    }

    // ----- camino -----

    /**
     * Prepara la ruta y la dibuja. Devuelve si se hizo una búsqueda nueva.
     */
    private boolean trail(Player player, State state, Location target, Location feet,
                          double real, double horizontal, Settings settings,
                          boolean canSearch, Mode[] modeRef) {
        World world = feet.getWorld();
        int length = settings.trailLength();

        // Volando, planeando o montado el "piso" no es donde estás: la recta.
        boolean walking = settings.walkingPath() && !player.isGliding()
                && !player.isFlying() && player.getVehicle() == null;
        // Beyond maxDistance no search is attempted and the straight line is drawn.
        boolean far = real > settings.maxDistance();

        boolean searched = false;
        int closest = -1;
        double bestSq = Double.MAX_VALUE;

        if (walking && !far) {
            if (!state.path.isEmpty() && world.equals(state.pathWorld)) {
                // Finds the route point nearest the feet, using block centres and weighting height
                // difference by half so slopes and steps count less.
                for (int i = 0; i < state.path.size(); i++) {
                    WalkPath.Point point = state.path.get(i);
                    double dx = point.x() + 0.5 - feet.getX();
                    double dy = point.y() - feet.getY();
                    double dz = point.z() + 0.5 - feet.getZ();
                    double distSq = dx * dx + dy * dy * 0.5 + dz * dz;
                    if (distSq < bestSq) {
                        bestSq = distSq;
                        closest = i;
                    }
                }
            }

            // The target counts as moved when there is no previous target, the worlds differ, or
            // it shifted more than 1.5 blocks (2.25 is 1.5 squared).
            boolean movedTarget = state.pathTarget == null
                    || !world.equals(state.pathWorld)
                    || !world.equals(state.pathTarget.getWorld())
                    || state.pathTarget.distanceSquared(target) > 2.25;
            // The player counts as lost when no route point lies within 2.5 blocks by the weighted
            // distance.
            boolean lost = closest < 0 || bestSq > 2.5 * 2.5;
            // TTL: la ruta se renueva pasado un tiempo aunque el jugador siga
            // en ella, o cuando una ruta incompleta se acerca a su final.
            boolean stale = tick - state.pathTick >= 60
                    || (!state.complete && closest >= state.path.size() - 8);

            boolean search = movedTarget || lost || stale;
            // Sin ruta y con el mismo destino, no se vuelve a buscar hasta
            // pasados 20 ticks.
            if (search && !movedTarget && state.path.isEmpty()
                    && tick - state.pathTick < 20) {
                search = false;
            }
            // If a search is due but the budget is spent, the old route is kept and the search is
            // retried on a later cycle.
            if (search && canSearch) {
                long begin = System.nanoTime();
                WalkPath.Result result = WalkPath.find(
                        world,
                        feet.getBlockX(), feet.getBlockY(), feet.getBlockZ(),
                        target.getX(), target.getY(), target.getZ(),
                        settings.radius(), settings.maxNodes());
                long spent = System.nanoTime() - begin;

                searches++;
                totalNanos += spent;
                maxNanos = Math.max(maxNanos, spent);
                totalNodes += result.nodes();
                maxNodes = Math.max(maxNodes, result.nodes());
                searched = true;

                // Carries the phase over. Example: with closest 5 and base 0, base becomes 5, so a
                // point that was index 7 and is now roughly index 2 keeps 2 + 5 = 7.
                if (closest > 0 && bestSq <= 2.5 * 2.5) {
                    state.base += closest;
                }
                // Results of fewer than 2 points are discarded, which falls back to the straight
                // line.
                state.path = result.points().size() >= 2 ? result.points() : List.of();
                state.complete = result.complete();
                // An incomplete result counts as blocked only when the target lies within radius -
                // 2 horizontally or the node limit was hit. Otherwise the target is just outside
                // the search area and the partial route is followed as WALK.
                state.blocked = !result.complete()
                        && (horizontal <= settings.radius() - 2
                                || result.nodes() >= settings.maxNodes());
                state.pathWorld = world;
                state.pathTarget = target.clone();
                state.pathTick = tick;
                // After a fresh search, drawing starts after index 0 (draw skips the from index),
                // and bestSq 0 lets the distance check below pass.
                closest = state.path.isEmpty() ? -1 : 0;
                bestSq = 0;
            }
            modeRef[0] = state.blocked ? Mode.BLOCKED : Mode.WALK;
        } else {
            // Clearing the route here means the next walkable cycle finds no closest point and
            // counts as lost.
            state.path = List.of();
            state.blocked = false;
            modeRef[0] = far ? Mode.FAR : Mode.DIRECT;
        }

        // The route is followed only while the player is within 2.5 blocks of it. Otherwise
        // WalkPath.straight is drawn from index 0 (from = -1) with base 0.
        if (!state.path.isEmpty() && closest >= 0 && bestSq <= 2.5 * 2.5) {
            draw(player, state.path, closest, length, target, state.base, settings);
        } else {
            // Línea recta punteada: sin ruta válida cerca (o no se puede caminar).
            List<WalkPath.Point> straight = WalkPath.straight(world,
                    feet.getX(), feet.getY(), feet.getZ(), target.getX(), target.getZ(), length);
            draw(player, straight, -1, length, target, 0, settings);
        }
        return searched;
    }

    /** Puntos del camino; uno de cada cuatro es una flecha de color de acento. */
    private void draw(Player viewer, List<WalkPath.Point> path, int from, int length,
                      Location target, int base, Settings settings) {
        if (path.isEmpty()) return;

        Particle.DustOptions spark = new Particle.DustOptions(settings.trailColor(), 0.55f);
        Particle.DustOptions accent = new Particle.DustOptions(settings.arrowColor(), 0.85f);
        Location feet = viewer.getLocation();
        long pulse = tick / every;
        // Draws at most length points past from, stopping at the end of the path.
        int last = Math.min(path.size() - 1, from + length);

        for (int i = from + 1; i <= last; i++) {
            WalkPath.Point point = path.get(i);
            double x = point.x() + 0.5;
            double y = point.ground() + 0.12;
            double z = point.z() + 0.5;

            double ox = x - feet.getX();
            double oz = z - feet.getZ();
            if (ox * ox + oz * oz < 1.0) {
                continue; // ya pisaste eso
            }

            // pulse grows by one each cycle, so accent positions, where i is congruent to pulse -
            // base mod 4, move one point further along the path per cycle. floorMod keeps the
            // result non-negative when base - pulse is negative.
            if (Math.floorMod(i + base - pulse, 4) != 0) {
                dot(viewer, x, y, z, spark);
                continue;
            }

            // Flecha de acento orientada hacia el siguiente tramo.
            double nx;
            double nz;
            // The final point has no successor, so its arrow aims at the target instead.
            if (i + 1 < path.size()) {
                nx = path.get(i + 1).x() - point.x();
                nz = path.get(i + 1).z() - point.z();
            } else {
                nx = target.getX() - x;
                nz = target.getZ() - z;
            }
            double len = Math.sqrt(nx * nx + nz * nz);
            // A zero-length direction, where the next point is straight above or below, draws a
            // single accent dot.
            if (len < 0.001) {
                dot(viewer, x, y, z, accent);
                continue;
            }
            nx /= len;
            nz /= len;
            // (px, pz) is the direction turned 90 degrees. The five dots form a chevron: the tip
            // 0.30 ahead, two at 0.075 ahead and 0.15 to each side, two at 0.15 behind and 0.30 to
            // each side.
            double px = -nz;
            double pz = nx;
            dot(viewer, x + nx * 0.30, y, z + nz * 0.30, accent);
            dot(viewer, x + nx * 0.075 + px * 0.15, y, z + nz * 0.075 + pz * 0.15, accent);
            dot(viewer, x + nx * 0.075 - px * 0.15, y, z + nz * 0.075 - pz * 0.15, accent);
            dot(viewer, x - nx * 0.15 + px * 0.30, y, z - nz * 0.15 + pz * 0.30, accent);
            dot(viewer, x - nx * 0.15 - px * 0.30, y, z - nz * 0.15 - pz * 0.30, accent);
        }
    }

    private static void dot(Player viewer, double x, double y, double z, Particle.DustOptions opts) {
        // Sent only to the viewer: one particle with no spread, and the final true forces the
        // client to show it beyond normal particle range.
        viewer.spawnParticle(Particle.DUST, x, y, z, 1, 0, 0, 0, 0, opts, true);
    }

    /** La señal a distancia: rayo vertical, chispas que suben del centro y anillo al estar cerca. */
    private void beam(Player viewer, Location target, double real, Settings settings) {
        double x = target.getX();
        double y = target.getY();
        double z = target.getZ();
        ThreadLocalRandom random = ThreadLocalRandom.current();

        Particle.DustTransition shaft = new Particle.DustTransition(
                settings.beamColor(), Color.WHITE, 1.5f);
        for (int i = 0; i < 4; i++) {
            // Four shaft particles per cycle at random heights from 0.4 to 16 blocks above the
            // target, fading from the beam colour to white.
            double height = 0.4 + random.nextDouble() * 15.6;
            viewer.spawnParticle(Particle.DUST_COLOR_TRANSITION, x, y + height, z,
                    1, 0.04, 0, 0.04, 0, shaft, true);
        }
        // Chispa que sube del centro, un ciclo sí y otro no.
        if ((tick / every) % 2 == 0) {
            // With a count of 0 the offsets act as a direction, so the END_ROD particle rises
            // straight up at speed 0.18.
            viewer.spawnParticle(Particle.END_ROD,
                    x + random.nextDouble(-0.15, 0.15), y + 0.3,
                    z + random.nextDouble(-0.15, 0.15), 0, 0, 1, 0, 0.18, null, true);
        }
        // Anillo giratorio alrededor del destino cuando estás cerca.
        if (real <= 10) {
            Particle.DustOptions ring = new Particle.DustOptions(settings.arrowColor(), 0.8f);
            // Ten dots 0.9 blocks from the centre, with the ring turning 0.06 radians per tick.
            double spin = tick * 0.06;
            for (int i = 0; i < 10; i++) {
                double angle = spin + 2 * Math.PI * i / 10;
                viewer.spawnParticle(Particle.DUST, x + Math.cos(angle) * 0.9, y + 0.15,
                        z + Math.sin(angle) * 0.9, 1, 0, 0, 0, 0, ring, true);
            }
        }
    }
}
