/*
 * Runs a short steered dash at a chosen prey, and on arrival a single damaging strike that can
 * build a timed chain of stronger follow-ups. The caller starts a dash with launch, then calls
 * tick for the player every game tick until the flight ends. A flight ends by reaching strike
 * range, by its deadline, or when the player or prey dies. Per-player flights and chains live in
 * two static maps keyed by player UUID, which clear, clearAll and sweep empty.
 */
package net.lorvaren.compoundvmod.blood;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvaren.compoundvmod.config.ModConfig;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class BloodChase {
    private static final int FLIGHT_TICKS = 22;
    private static final double STRIKE_REACH = 2.4;
    private static final double STEER = 0.42;
    private static final double MAX_SPEED = 1.35;
    private static final int CHAIN_TICKS = 50;
    private static final int MAX_CHAIN = 4;
    /**
     * At most one flight per player, because a new launch overwrites any flight already stored.
     */
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    /**
     * Chain entries stay in the map after they expire until sweep or clear removes them, so reads
     * must compare the expiry with the current time.
     */
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();

    private BloodChase() {
    }

    public static boolean chaining(ServerPlayer player, long now) {
        Chain chain = CHAINS.get(player.getUUID());
        return chain != null && now < chain.until;
    }

    /**
     * The link count recorded here is stored in the new flight at launch and adds 1.6 damage per
     * link at the strike.
     */
    public static int chain(ServerPlayer player, long now) {
        return chaining(player, now) ? CHAINS.get(player.getUUID()).links : 0;
    }

    public static void launch(ServerPlayer player, LivingEntity prey, long now) {
        Vec3 toward = prey.position().add(0, prey.getBbHeight() * 0.5, 0).subtract(player.getEyePosition());
        // When the prey's mid-height sits almost exactly at the player's eyes, the direction would
        // normalise to nothing, so the look direction is used instead.
        Vec3 direction = toward.lengthSqr() < 0.0001 ? player.getLookAngle() : toward.normalize();
        player.setDeltaMovement(direction.scale(MAX_SPEED));
        // Flags the changed velocity so the server sends it to the player's client.
        player.hurtMarked = true;
        player.resetFallDistance();
        FLIGHTS.put(player.getUUID(), new Flight(prey.getId(), now + FLIGHT_TICKS, chain(player, now)));
    }

    public static void tick(ServerPlayer player, long now) {
        Flight flight = FLIGHTS.get(player.getUUID());
        if (flight == null) return;
        if (!(player.level() instanceof ServerLevel level) || !player.isAlive()) {
            FLIGHTS.remove(player.getUUID());
            return;
        }
        Entity found = level.getEntity(flight.targetId);
        // The deadline is 22 ticks after launch, so a flight that never closes the gap simply
        // stops steering.
        if (!(found instanceof LivingEntity prey) || !prey.isAlive() || now >= flight.deadline) {
            FLIGHTS.remove(player.getUUID());
            return;
        }
        Vec3 toward = prey.position().add(0, prey.getBbHeight() * 0.5, 0).subtract(player.getEyePosition());
        double gap = toward.length();
        if (gap <= STRIKE_REACH) {
            FLIGHTS.remove(player.getUUID());
            strike(level, player, prey, flight.chain, now);
            return;
        }
        // Moves the current velocity 42% of the way toward a full-speed vector at the prey, for
        // example from rest toward (1.35, 0, 0) gives (0.567, 0, 0), and then caps the speed at
        // 1.35.
        Vec3 steered = player.getDeltaMovement().lerp(toward.normalize().scale(MAX_SPEED), STEER);
        player.setDeltaMovement(steered.lengthSqr() > MAX_SPEED * MAX_SPEED ? steered.normalize().scale(MAX_SPEED) : steered);
        player.hurtMarked = true;
        player.resetFallDistance();
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(), 3, 0.18, 0.28, 0.18, 0.01);
    }

    private static void strike(ServerLevel level, ServerPlayer player, LivingEntity prey, int chain, long now) {
        BloodPathState current = BloodPathHandler.state(player);
        // Example: mastery 44 with 2 chain links gives 6 + 2 + 3.2 = 11.2, or 13.7 against marked
        // prey, before the config scaling for the blood path.
        float damage = 6f + current.mastery() / 22f + chain * 1.6f;
        if (BloodMark.isPrey(player, prey)) damage += 2.5f;
        damage = ModConfig.get().scaleDamage("blood_path", damage, prey instanceof Player);
        prey.hurtServer(level, player.damageSources().playerAttack(player), damage);
        // Cuts speed to 20% so the player does not fly past the target after the hit.
        player.setDeltaMovement(player.getDeltaMovement().scale(0.2));
        player.hurtMarked = true;
        player.resetFallDistance();
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, prey.getX(), prey.getY() + prey.getBbHeight() * 0.6, prey.getZ(),
                22, 0.35, 0.35, 0.35, 0.09);
        level.playSound(null, prey.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9f, 0.68f + chain * 0.08f);

        // Only with this progression node opened does a strike start or extend a chain. Links rise
        // by one per strike up to 4, and each strike resets the 50-tick window.
        if (current.progression().isOpened("predator.relentless")) {
            int links = Math.min(MAX_CHAIN, chain + 1);
            CHAINS.put(player.getUUID(), new Chain(now + CHAIN_TICKS, links));
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.4f, 0.9f + links * 0.1f);
        }
    }

    public static boolean flying(ServerPlayer player) {
        return FLIGHTS.containsKey(player.getUUID());
    }

    public static void clear(UUID playerId) {
        FLIGHTS.remove(playerId);
        CHAINS.remove(playerId);
    }

    public static void clearAll() {
        FLIGHTS.clear();
        CHAINS.clear();
    }

    /**
     * Removes only expired chains, while flights end through tick or clear.
     */
    public static void sweep(long now) {
        CHAINS.entrySet().removeIf(entry -> now >= entry.getValue().until);
    }

    private record Flight(int targetId, long deadline, int chain) {
    }

    private record Chain(long until, int links) {
    }
}
