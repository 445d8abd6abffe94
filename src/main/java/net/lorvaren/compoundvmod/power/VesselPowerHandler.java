/*
 * Runs the server side of one power: players carrying the registered effect steal another entity's
 * V power after touching it, wear a timed copy of it, replay past steals and scan nearby entities
 * for powers. Fabric events drive it: each server tick updates timers, strain and worn powers,
 * attack and damage events record contact, and connection, respawn and stop events drop state.
 * Vessel state (strain, cracks, worn power, traces, recovery) is read through state and written
 * through putState into CompoundvPlayerData, while cooldowns, staggers, contacts and pending
 * restores sit in static UUID-keyed maps. A player whose own power is stolen gets it back through
 * a queued restore that is also saved to their data. Nothing works until register sets the power
 * effect.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.data.CompoundvPlayerData;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.VesselSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.v.CompoundVData;
import net.lorvaren.compoundvmod.v.UniversalVSystem;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side handling of The Vessel power.
 *
 * <ul>
 *   <li><b>SIPHON</b> — take the power of a recently touched target and wear it
 *       for a while; each wear adds a crack.</li>
 *   <li><b>ECHO</b> — replay a power you have already siphoned, for a fraction
 *       of its duration.</li>
 *   <li><b>EJECT</b> — release the worn power early; being ejected by strain
 *       collapse staggers you.</li>
 *   <li><b>READ THE BLOOD</b> — reveal nearby powered entities.</li>
 * </ul>
 */
public final class VesselPowerHandler {
    /**
     * Reach of the siphon ray in blocks; Vein Sense swaps in the longer VEIN_SENSE_RANGE.
     */
    private static final double SIPHON_RANGE = 3.2D;
    private static final double VEIN_SENSE_RANGE = 4.75D;
    // How long a touched target stays siphonable.
    private static final int CONTACT_WINDOW_TICKS = 40;
    /**
     * Contact window with Vein Sense, twice the default 40 ticks.
     */
    private static final int VEIN_SENSE_CONTACT_TICKS = 80;
    /**
     * All timers here are in server ticks at 20 per second, so 160 is an 8 second siphon cooldown
     * and Open Vein halves it to 80.
     */
    private static final int SIPHON_COOLDOWN_TICKS = 160;
    private static final int OPEN_VEIN_COOLDOWN_TICKS = 80;
    /**
     * 900 ticks is 45 seconds; Full Collection halves it to 450.
     */
    private static final int ECHO_COOLDOWN_TICKS = 900;
    /**
     * Length of the block on siphoning, and of the slowness and nausea, after a forced eject.
     */
    private static final int EJECT_STAGGER_TICKS = 60;
    private static final int READ_BLOOD_COOLDOWN_TICKS = 120;
    /**
     * Read the Blood scan radius in blocks; Deep Read and Blood Oracle replace it with the next
     * two values, and Oracle wins when both are unlocked.
     */
    private static final double READ_BLOOD_RANGE = 16.0D;
    private static final double DEEP_READ_RANGE = 28.0D;
    private static final double BLOOD_ORACLE_RANGE = 40.0D;
    // Traces Echo only replays with Full Collection.
    private static final List<String> LEGENDARY_TRACES = List.of(
        "golden_heat_vision",
        "homelander",
        "immortal",
        "radioactive",
        "stormfront",
        "telepath",
        "chronos",
        "midas"
    );

    /**
     * Particle styles: the first marks siphons and the worn aura, the second marks ejects and
     * shatters.
     */
    private static final DustParticleOptions VESSEL_DUST = new DustParticleOptions(0x8E6BA8, 0.9f);
    private static final DustParticleOptions HOLLOW_DUST = new DustParticleOptions(0x4A3A57, 0.7f);

    // Maps a mob's expression power to the V power effect a siphon yields.
    private static final Map<String, Holder<MobEffect>> EXPRESSION_POWERS = buildExpressionPowers();

    /**
     * The effect that marks a player as having this power; hasPower is false while it is null, so
     * every action is a no-op until register sets it.
     */
    private static Holder<MobEffect> powerEffect;
    /**
     * Each timer map holds only positive counts; tickDown removes an entry instead of storing
     * zero, so getOrDefault(id, 0) reads an absent player as ready.
     */
    private static final Map<UUID, Integer> SIPHON_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> ECHO_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> READ_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> STAGGERS = new HashMap<>();
    /** Who each vessel has touched, and for how many more ticks — keyed by the vessel, then the target. */
    private static final Map<UUID, Map<UUID, Integer>> CONTACTS = new HashMap<>();

    private VesselPowerHandler() {
    }

    /**
     * Must be called once at startup; it stores the power effect and hooks all event handlers that
     * feed the state below.
     */
    public static void register(Holder<MobEffect> effect) {
        powerEffect = effect;

        // Players tick before restores, so an eject in tickPlayer that hands powers back runs
        // before the restore countdown in the same tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                tickPlayer(player);
            }

            tickRestores(server);
        });

        // Melee hits register contact.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Only main-hand hits from a player who has the power count, and a player never
            // records contact with themselves.
            if (player instanceof ServerPlayer server
                && hand == InteractionHand.MAIN_HAND
                && hasPower(server)
                && entity instanceof LivingEntity living
                && living != server) {
                rememberContact(server, living);
            }
            // PASS leaves the attack to continue normally; this listener only observes it.
            return InteractionResult.PASS;
        });
        // Damage dealt by a powered player also counts as contact.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, amount) -> {
            // source.getEntity() is the entity responsible for the damage, so indirect damage
            // credited to the player also opens a contact window; returning true never blocks the
            // damage.
            if (amount > 0.0F
                && source.getEntity() instanceof ServerPlayer attacker
                && hasPower(attacker)
                && victim != attacker) {
                rememberContact(attacker, victim);
            }
            return true;
        });

        // A returning victim gets an outstanding stolen power back on join,
        // from memory or, after a restart, from saved player data.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer joining = handler.getPlayer();
            if (joining == null) {
                return;
            }
            // The in-memory entry wins over the saved one; when neither exists nothing is
            // restored.
            PendingRestore waiting = PENDING_RESTORES.remove(joining.getUUID());
            if (waiting == null) {
                waiting = loadSavedRestore(joining);
            }
            if (waiting != null) {
                restore(joining, waiting);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer leaving = handler.getPlayer();
            // Leaving ends any worn copy and hands back powers this player stole, so online
            // victims do not wait for them to return.
            clear(leaving);
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // Both the old and the new player object are cleared, since respawn creates a new
            // player entity and either may still carry vessel state.
            clear(oldPlayer);
            clear(newPlayer);
        });
        // Drop all in-memory state when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Saved restore records in player data are untouched, which is why JOIN can fall back
            // to loadSavedRestore after a restart.
            SIPHON_COOLDOWNS.clear();
            ECHO_COOLDOWNS.clear();
            READ_COOLDOWNS.clear();
            STAGGERS.clear();
            CONTACTS.clear();
            PENDING_RESTORES.clear();
        });
    }

    /**
     * Dispatches a numbered action: 0 siphon, 1 release, 2 read the blood, 3 echo; any other
     * number is silently ignored.
     */
    public static void handleAction(ServerPlayer player, int action) {
        switch (action) {
            case 0 -> siphon(player);
            case 1 -> release(player);
            case 2 -> readBlood(player);
            case 3 -> echo(player);
            default -> { }
        }
    }

    // --- SIPHON ----------------------------------------------------------

    private static void siphon(ServerPlayer player) {
        // The checks run in a fixed order and the first one that fails shows its overlay and ends
        // the call, so for example a staggered player sees the stagger message even when also on
        // cooldown.
        if (!canUse(player)) {
            return;
        }

        var id = player.getUUID();
        if (STAGGERS.getOrDefault(id, 0) > 0) {
            overlay(player, "compoundvmod.vessel.overlay.staggered");
            return;
        }
        if (SIPHON_COOLDOWNS.getOrDefault(id, 0) > 0) {
            overlay(player, "compoundvmod.vessel.overlay.cooldown");
            return;
        }

        var state = state(player);
        if (state.recovering()) {
            overlay(player, "compoundvmod.vessel.overlay.recovering",  recoverySeconds(state));
            return;
        }
        if (state.hasWorn()) {
            overlay(player, "compoundvmod.vessel.overlay.already_worn");
            return;
        }
        // A vessel at full cracks shatters instead of siphoning.
        if (state.cracks() >= crackCapacity()) {
            // The shatter check comes before the strain check, so a vessel at full cracks breaks
            // on the attempt even with strain left, and shatter's returned state must be stored
            // here.
            putState(player, shatter(player, state));
            sync(player);
            return;
        }
        if (state.strain() <= 0) {
            overlay(player, "compoundvmod.vessel.overlay.strain_empty");
            return;
        }

        // Vein Sense widens the reach from 3.2 to 4.75 blocks; the same node also lengthens
        // contact windows in rememberContact.
        double range = node(player, "vessel.vein_sense") ? VEIN_SENSE_RANGE : SIPHON_RANGE;
        LivingEntity target = lookedAtTarget(player, range);
        if (target == null) {
            overlay(player, "compoundvmod.vessel.overlay.no_target");
            return;
        }
        // The target must still have a live contact entry from a recent hit, unless Rip applies in
        // inContact.
        if (!inContact(player, target)) {
            overlay(player, "compoundvmod.vessel.overlay.no_contact");
            return;
        }

        // A null result covers players with nothing stealable and mobs whose expression has no
        // mapped effect.
        Holder<MobEffect> taken = takeFrom(player, target);
        if (taken == null) {
            overlay(player, "compoundvmod.vessel.overlay.invalid_donor");
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, 0.4f, 0.7f);
            return;
        }

        // wear adds the crack, records the trace and syncs; the cooldown is set only after a
        // successful take, so failed attempts cost nothing.
        wear(player, taken, ModConfig.get().stolenPowerDurationTicks());
        SIPHON_COOLDOWNS.put(id, node(player, "vessel.open_vein") ? OPEN_VEIN_COOLDOWN_TICKS : SIPHON_COOLDOWN_TICKS);
        // Clean Take silences the heartbeat.
        if (!node(player, "vessel.clean_take")) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.1f, 1.25f);
        }
        // Particles burst at the target's mid-height, half its bounding box height above its feet.
        siphonBurst(player.level(), target.position().add(0, target.getBbHeight() * 0.5D, 0));
        if (powerEffect != null) {
            PowerProgression.awardPowerXp(player, powerEffect, 12);
        }
    }

    // --- EJECT -----------------------------------------------------------

    private static void release(ServerPlayer player) {
        // Unlike siphon, release ignores stagger, cooldown and recovery, so a worn power can
        // always be let go.
        if (!canUse(player)) {
            return;
        }

        var state = state(player);
        if (!state.hasWorn()) {
            overlay(player, "compoundvmod.vessel.overlay.nothing_worn");
            return;
        }

        // effectById returns null when the stored id is not a V power effect; endStolenPowerCopy
        // receives that null as well.
        Holder<MobEffect> worn = effectById(state.wornPower());
        ModPowers.endStolenPowerCopy(player, worn);
        // Hand any borrowed power back to its victim right away.
        restoreBorrowedFrom(player);

        // Releasing refunds a fifth of max strain.
        int refund = Math.max(1, maxStrain(player) / 5);
        var released = state.withoutWorn().withStrain(Math.min(maxStrain(player), state.strain() + refund));

        // Release never adds cracks itself, so this only breaks when the wear that started this
        // power already filled the last crack.
        boolean broke = released.cracks() >= crackCapacity();
        if (broke) {
            released = shatter(player, released);
        }
        putState(player, released);
        // A shatter already showed its own overlay, so the released message is skipped to avoid
        // covering it.
        if (!broke) {
            overlay(player, "compoundvmod.vessel.overlay.released");
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 0.9f);
        sync(player);
    }

    // --- READ THE BLOOD --------------------------------------------------

    private static void readBlood(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        // unlocked shows the locked overlay itself, so a missing node returns silently here.
        if (!unlocked(player, "vessel.read_the_blood")) {
            return;
        }

        var id = player.getUUID();
        if (READ_COOLDOWNS.getOrDefault(id, 0) > 0) {
            overlay(player, "compoundvmod.vessel.overlay.cooldown");
            return;
        }

        boolean deep = node(player, "vessel.deep_read");
        boolean oracle = node(player, "vessel.blood_oracle");
        // The cooldown is spent before scanning, so a read that finds nothing still goes on
        // cooldown; Blood Oracle halves it from 120 to 60 ticks.
        READ_COOLDOWNS.put(id, oracle ? READ_BLOOD_COOLDOWN_TICKS / 2 : READ_BLOOD_COOLDOWN_TICKS);
        double range = oracle ? BLOOD_ORACLE_RANGE : (deep ? DEEP_READ_RANGE : READ_BLOOD_RANGE);
        // How long found entities glow: 15 seconds with Oracle, 8 otherwise.
        int revealTicks = oracle ? 300 : 160;

        var level = player.level();
        List<Component> lines = new ArrayList<>();
        // The search box is the player's bounding box grown by the range on every side, so it is a
        // cube, not a sphere.
        for (LivingEntity living : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
            player.getBoundingBox().inflate(range),
            candidate -> candidate != player && candidate.isAlive())) {
            // Deep Read decides whether the real power name or the unknown label is shown.
            Component carried = carriedName(living, deep);
            if (carried == null) {
                continue;
            }
            // Every powered entity read starts glowing.
            living.addEffect(new MobEffectInstance(MobEffects.GLOWING, revealTicks, 0, false, false, true));
            // Glowing is applied to every powered entity found, but only the first five get a chat
            // line.
            if (lines.size() < 5) {
                // Oracle lines add health as a percent: 15 of 20 health gives 75; Math.max(1f,
                // ...) keeps the division away from a zero max health.
                lines.add(oracle
                    ? Component.translatable("compoundvmod.vessel.read.oracle_entry",
                        living.getDisplayName(), carried,
                        Math.round(living.getHealth() * 100f / Math.max(1f, living.getMaxHealth())))
                    : Component.translatable("compoundvmod.vessel.read.entry", living.getDisplayName(), carried));
            }
        }

        if (lines.isEmpty()) {
            overlay(player, "compoundvmod.vessel.overlay.read_empty");
        } else {
            player.sendSystemMessage(Component.translatable("compoundvmod.vessel.read.header").withStyle(ChatFormatting.LIGHT_PURPLE));
            for (Component line : lines) {
                player.sendSystemMessage(line.copy().withStyle(ChatFormatting.GRAY));
            }
            // XP is only awarded when at least one powered entity was found.
            if (powerEffect != null) {
                PowerProgression.awardPowerXp(player, powerEffect, oracle ? 6 : 3);
            }
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 0.7f, 1.4f);
        sync(player);
    }

    // --- ECHO (replay a learned power) -----------------------------------

    private static void echo(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        // Same gate as Read the Blood: a missing Echo node shows the locked overlay inside
        // unlocked.
        if (!unlocked(player, "vessel.echo")) {
            return;
        }

        var id = player.getUUID();
        if (ECHO_COOLDOWNS.getOrDefault(id, 0) > 0) {
            overlay(player, "compoundvmod.vessel.overlay.cooldown");
            return;
        }

        var state = state(player);
        if (state.recovering()) {
            overlay(player, "compoundvmod.vessel.overlay.recovering",  recoverySeconds(state));
            return;
        }
        if (state.hasWorn()) {
            overlay(player, "compoundvmod.vessel.overlay.already_worn");
            return;
        }
        // Echo also shatters a vessel at full cracks.
        if (state.cracks() >= crackCapacity()) {
            putState(player, shatter(player, state));
            sync(player);
            return;
        }

        List<String> traces = state.traces();
        if (traces.isEmpty()) {
            overlay(player, "compoundvmod.vessel.overlay.no_traces");
            return;
        }
        boolean archive = node(player, "vessel.full_collection");
        // Without Full Collection the legendary ids are filtered out; if every trace is legendary,
        // the locked message explains why Echo does nothing.
        List<String> eligible = archive
            ? traces
            : traces.stream().filter(trace -> !LEGENDARY_TRACES.contains(trace)).toList();
        if (eligible.isEmpty()) {
            overlay(player, "compoundvmod.vessel.overlay.legendary_locked");
            return;
        }

        // Trace Binding picks the most recent trace; otherwise a random one.
        boolean binding = node(player, "vessel.trace_binding");
        // Binding always takes the last element of the eligible list; otherwise nextInt(size)
        // picks any index from 0 to size - 1 with equal chance.
        String pick = binding ? eligible.get(eligible.size() - 1) : eligible.get(player.getRandom().nextInt(eligible.size()));
        Holder<MobEffect> effect = effectById(pick);
        // A trace whose id no longer matches a V power effect is reported as if there were no
        // traces.
        if (effect == null) {
            overlay(player, "compoundvmod.vessel.overlay.no_traces");
            return;
        }

        // Example: a configured 50 percent plus 25 for Binding and 15 for Full Collection is 90;
        // with a stolen duration of 1200 ticks the echo lasts 1080. Strength is clamped to 1 to
        // 100 and the duration never drops below 20 ticks.
        int strengthBonus = (binding ? 25 : 0) + (archive ? 15 : 0);
        int strength = Math.clamp(ModConfig.get().vesselEchoStrengthPercent() + strengthBonus, 1, 100);
        int ticks = Math.max(20, ModConfig.get().stolenPowerDurationTicks() * strength / 100);
        wear(player, effect, ticks);
        ECHO_COOLDOWNS.put(id, archive ? ECHO_COOLDOWN_TICKS / 2 : ECHO_COOLDOWN_TICKS);
        // wear already sent the siphoned overlay; this echo message is sent after it.
        overlay(player, "compoundvmod.vessel.overlay.echo", Component.translatable(powerNameKey(pick)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.85f, 0.7f);
        if (powerEffect != null) {
            PowerProgression.awardPowerXp(player, powerEffect, 8);
        }
    }

    // --- shared plumbing -------------------------------------------------

    private static Holder<MobEffect> takeFrom(ServerPlayer thief, LivingEntity donor) {
        // Player donors go through the detailed steal so the victim's own power can be scheduled
        // to come back.
        if (donor instanceof ServerPlayer victim) {
            // Capture the victim's effect before the steal so it can be handed back later.
            MobEffectInstance before = null;
            // Only the first V power effect found on the victim is captured, in
            // ModEffects.vPowerEffects order.
            for (Holder<MobEffect> effect : ModEffects.vPowerEffects()) {
                MobEffectInstance instance = victim.getEffect(effect);
                if (instance != null) {
                    before = instance;
                    break;
                }
            }
            ModPowers.StolenPowerResult result = ModPowers.tryStealVPowerDetailed(thief, victim);
            if (result == null) {
                return null;
            }
            // The stolen power was the victim's own effect: schedule its return.
            if (before != null && before.getEffect().equals(result.effect())) {
                scheduleRestore(
                    thief,
                    victim,
                    result.effect(),
                    before.isInfiniteDuration(),
                    before.isInfiniteDuration() ? 0 : before.getDuration(),
                    before.getAmplifier(),
                    result.durationTicks()
                );
            }
            // The stolen effect is returned whether or not a restore was scheduled.
            return result.effect();
        }

        // Mobs: a directly stealable power first, then the mapped expression power.
        Holder<MobEffect> direct = ModPowers.findStealablePower(donor);
        if (direct != null) {
            return direct;
        }
        CompoundVData data = UniversalVSystem.data(donor).orElse(null);
        if (data != null && data.hasPower()) {
            Holder<MobEffect> mapped = EXPRESSION_POWERS.get(data.power());
            // An expression missing from the table yields null, which siphon reports as an invalid
            // donor.
            return mapped;
        }
        return null;
    }

    // Borrowed-power restores: a player whose power was stolen gets it back when
    // the restore timer runs out, when the thief's worn power ends, or on rejoin.
    // Each entry is also saved to the victim's player data so it survives a restart.

    /** An outstanding return of a victim's stolen power. */
    private record PendingRestore(
        UUID thiefId,
        Holder<MobEffect> effect,
        boolean permanent,
        int originalDuration,
        int amplifier,
        int ticksLeft
    ) {
    }

    /** At most one outstanding steal per victim is ever tracked in-memory. */
    private static final Map<UUID, PendingRestore> PENDING_RESTORES = new HashMap<>();

    /**
     * Records that [victim]'s power was taken by [thief], both in memory and in
     * the victim's saved data.
     */
    private static void scheduleRestore(
        ServerPlayer thief,
        ServerPlayer victim,
        Holder<MobEffect> effect,
        boolean permanent,
        int originalDuration,
        int amplifier,
        int ticks
    ) {
        // The countdown is at least 1 so tickRestores always has an entry to count down rather
        // than a zero or negative one.
        PendingRestore pending = new PendingRestore(
            thief.getUUID(),
            effect,
            permanent,
            originalDuration,
            amplifier,
            Math.max(1, ticks)
        );
        // A victim has one slot; a second steal from the same victim overwrites both the in-memory
        // entry and the saved record.
        PENDING_RESTORES.put(victim.getUUID(), pending);
        CompoundvPlayerData.get(victim).putVesselRestore(
            victim.getUUID(),
            new CompoundvPlayerData.VesselRestoreState(thief.getUUID().toString(), effectId(effect), permanent, originalDuration, amplifier)
        );
    }

    /**
     * Counts down pending restores of online victims and hands the power back
     * when one runs out.
     */
    private static void tickRestores(MinecraftServer server) {
        // Restores count down only for online victims; an offline victim's timer pauses until they
        // are back or JOIN restores it.
        if (PENDING_RESTORES.isEmpty()) {
            return;
        }
        // The keys are copied because entries are replaced or removed inside the loop.
        for (UUID victimId : List.copyOf(PENDING_RESTORES.keySet())) {
            PendingRestore pending = PENDING_RESTORES.get(victimId);
            if (pending == null) {
                continue;
            }
            ServerPlayer victim = server.getPlayerList().getPlayer(victimId);
            if (victim == null) {
                // Victim is offline; the JOIN handler restores it when they return.
                continue;
            }
            // Records are immutable, so each tick stores a new one with one tick less. Example: 3
            // becomes 2, then 1, and on the third tick the power is handed back.
            if (pending.ticksLeft() > 1) {
                PENDING_RESTORES.put(
                    victimId,
                    new PendingRestore(
                        pending.thiefId(),
                        pending.effect(),
                        pending.permanent(),
                        pending.originalDuration(),
                        pending.amplifier(),
                        pending.ticksLeft() - 1
                    )
                );
                continue;
            }
            PENDING_RESTORES.remove(victimId);
            restore(victim, pending);
        }
    }

    private static void restore(ServerPlayer victim, PendingRestore pending) {
        // The saved record is removed first so it is cleared even when the victim already has the
        // effect and nothing is added.
        CompoundvPlayerData.get(victim).removeVesselRestore(victim.getUUID());
        if (victim.hasEffect(pending.effect())) {
            // Victim already has it again; only the saved record is cleared.
            return;
        }
        // Permanent powers return with duration -1, the infinite duration; others get their
        // original time back but never less than 20 ticks, with the visible flag set and the icon
        // flag off.
        victim.addEffect(new MobEffectInstance(
            pending.effect(),
            pending.permanent() ? -1 : Math.max(20, pending.originalDuration()),
            pending.amplifier(),
            false,
            true,
            false
        ));
        // The final true sends the message to the action bar rather than chat.
        victim.sendSystemMessage(
            Component.translatable(
                "compoundvmod.vessel.victim.restored",
                Component.translatable(powerNameKey(effectId(pending.effect())))
            ).withStyle(ChatFormatting.AQUA),
            true
        );
    }

    /**
     * Builds a restore from the victim's saved data when no in-memory entry
     * exists. Returns null if nothing usable is recorded.
     */
    private static PendingRestore loadSavedRestore(ServerPlayer victim) {
        CompoundvPlayerData data = CompoundvPlayerData.get(victim);
        CompoundvPlayerData.VesselRestoreState saved = data.getVesselRestore(victim.getUUID());
        if (saved == null) {
            return null;
        }
        // A saved power id that no longer matches a V power effect is dropped for good, so it does
        // not come up again on each join.
        Holder<MobEffect> effect = effectById(saved.power());
        if (effect == null) {
            data.removeVesselRestore(victim.getUUID());
            return null;
        }
        // A thief id that does not parse must not stop the victim from getting the power back; it
        // only affects matching in restoreBorrowedFrom.
        UUID thiefId;
        try {
            thiefId = UUID.fromString(saved.thiefId());
        } catch (IllegalArgumentException ignored) {
            thiefId = new UUID(0L, 0L);
        }
        // A countdown of 1 means the restore is due at once; JOIN passes it straight to restore.
        return new PendingRestore(thiefId, effect, saved.permanent(), saved.originalDuration(), saved.amplifier(), 1);
    }

    /**
     * Hands back every pending restore this thief is responsible for. Online
     * victims get their power immediately; offline victims keep their saved
     * record and get it back on join.
     */
    private static void restoreBorrowedFrom(ServerPlayer thief) {
        // Called whenever the thief's worn power ends or the thief is cleared, so the victim's
        // power comes back as soon as it is no longer being used.
        if (thief == null || PENDING_RESTORES.isEmpty()) {
            return;
        }
        UUID thiefId = thief.getUUID();
        MinecraftServer server = thief.level().getServer();
        for (UUID victimId : List.copyOf(PENDING_RESTORES.keySet())) {
            PendingRestore pending = PENDING_RESTORES.get(victimId);
            if (pending == null || !pending.thiefId().equals(thiefId)) {
                continue;
            }
            // The in-memory entry is dropped even for offline victims; their saved record stays
            // and JOIN rebuilds it through loadSavedRestore.
            PENDING_RESTORES.remove(victimId);
            ServerPlayer victim = server.getPlayerList().getPlayer(victimId);
            if (victim != null) {
                restore(victim, pending);
            }
        }
    }

    /** Whether any pending restore belongs to this thief. */
    private static boolean hasPendingBorrowedFrom(UUID thiefId) {
        // Lets tickPlayer clean up a player who lost the power while still holding someone else's.
        for (PendingRestore pending : PENDING_RESTORES.values()) {
            if (pending.thiefId().equals(thiefId)) {
                return true;
            }
        }
        return false;
    }

    /** The power Read the Blood shows for an entity, or null if it carries none. */
    private static Component carriedName(LivingEntity entity, boolean reveal) {
        // Players are checked through their active V power effects, other entities through their
        // UniversalVSystem data; an entity with neither is skipped by the caller.
        if (entity instanceof ServerPlayer victim) {
            for (var effect : ModEffects.vPowerEffects()) {
                if (victim.hasEffect(effect)) {
                    return reveal
                        ? Component.translatable(powerNameKey(effectId(effect)))
                        : Component.translatable("compoundvmod.vessel.read.unknown");
                }
            }
            return null;
        }
        CompoundVData data = UniversalVSystem.data(entity).orElse(null);
        if (data != null && data.hasPower()) {
            return reveal
                ? Component.translatable("compoundvmod.vessel.expression." + data.power())
                : Component.translatable("compoundvmod.vessel.read.unknown");
        }
        return null;
    }

    private static void wear(ServerPlayer player, Holder<MobEffect> effect, int ticks) {
        // The copy is applied before the state changes, so the effect exists by the time the worn
        // record and sync describe it.
        ModPowers.applyStolenPowerCopy(player, effect, ticks);
        var state = state(player);
        String id = effectId(effect);
        // Every wear adds a crack and records the power as a trace.
        state = state.withCracks(Math.min(crackCapacity(), state.cracks() + 1));
        // The worn ticks are the requested duration; tickPlayer later re-reads the real effect
        // time each second.
        putState(player, state.withWorn(id, ticks).withTrace(id));
        overlay(player, "compoundvmod.vessel.overlay.siphoned", Component.translatable(powerNameKey(id)));
        sync(player);
    }

    private static void tickPlayer(ServerPlayer player) {
        UUID id = player.getUUID();
        // Losing the power leaves maps and restores behind; if any remain they are cleared once
        // and the client is told the vessel is inactive, and the next tick finds nothing and
        // returns early.
        if (!hasPower(player)) {
            if (SIPHON_COOLDOWNS.containsKey(id) || ECHO_COOLDOWNS.containsKey(id)
                || READ_COOLDOWNS.containsKey(id) || STAGGERS.containsKey(id)
                || hasPendingBorrowedFrom(id)) {
                clear(player);
                syncInactive(player);
            }
            return;
        }

        // Timers and contacts run down before the suppression and recovery checks, so cooldowns
        // keep expiring while suppressed or recovering.
        tickDown(SIPHON_COOLDOWNS, id);
        tickDown(ECHO_COOLDOWNS, id);
        tickDown(READ_COOLDOWNS, id);
        tickDown(STAGGERS, id);
        tickContacts(id);

        // Suppression ends any worn power.
        if (PowerSuppressionHandler.isSuppressed(player)) {
            var suppressed = state(player);
            if (suppressed.hasWorn()) {
                ejectWorn(player, suppressed, false);
            }
            return;
        }

        var state = state(player);
        int max = maxStrain(player);
        boolean dirty = false;

        if (state.recovering()) {
            // While recovering only the recovery timer runs.
            if (player.tickCount % 20 == 0) {
                int remaining = Math.max(0, state.recoveryTicks() - 20);
                state = state.withRecovery(remaining);
                if (remaining == 0) {
                    // Recovered: cracks reset and strain refills.
                    state = state.withCracks(0).withStrain(max);
                    overlay(player, "compoundvmod.vessel.overlay.restored");
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.7f, 1.3f);
                }
                putState(player, state);
                sync(player);
            }
            return;
        }

        if (state.hasWorn()) {
            Holder<MobEffect> worn = effectById(state.wornPower());
            // The effect's own remaining time is the truth; a missing effect or unknown id counts
            // as 0 and ends the worn state quietly.
            var instance = worn == null ? null : player.getEffect(worn);
            int wornTicks = instance == null ? 0 : instance.getDuration();
            if (wornTicks <= 0 || worn == null) {
                // Ran out on its own — no stagger.
                ejectWorn(player, state, false);
                return;
            }
            if (player.tickCount % 20 == 0) {
                // Keep the stored worn time in step with the effect.
                state = state.withWorn(state.wornPower(), wornTicks);
                dirty = true;
                // Strain drains while a power is worn; Slow Burn drains less.
                int drain = Math.max(1, ModConfig.get().vesselStrainDrainPerSecond());
                if (node(player, "vessel.slow_burn")) {
                    drain = Math.max(1, drain - 1);
                }
                int remaining = state.strain() - drain;
                // Running dry is a forced eject, which staggers unless Second Skin is unlocked.
                if (remaining <= 0) {
                    putState(player, state.withStrain(0));
                    ejectWorn(player, state.withStrain(0), true);
                    return;
                }
                state = state.withStrain(remaining);
                wornAura(player.level(), player);
            }
        } else if (player.tickCount % 20 == 0 && state.strain() < max) {
            int regen = Math.max(1, ModConfig.get().vesselStrainRegenPerSecond());
            if (node(player, "vessel.second_skin")) {
                regen += 1;
            }
            state = state.withStrain(Math.min(max, state.strain() + regen));
            dirty = true;
        }

        // Clamps strain after the max shrinks, such as after losing a strain node or when traces
        // change.
        if (state.strain() > max) {
            state = state.withStrain(max);
            dirty = true;
        }
        // Changed state syncs on ticks divisible by 10; unchanged state still resyncs every 40
        // ticks.
        if (dirty) {
            putState(player, state);
            if (player.tickCount % 10 == 0) {
                sync(player);
            }
        } else if (player.tickCount % 40 == 0) {
            sync(player);
        }
    }

    /**
     * Ends the worn power. A forced eject (strain ran out) staggers the player
     * unless Second Skin is unlocked.
     */
    private static void ejectWorn(ServerPlayer player, CompoundvPlayerData.VesselState state, boolean forced) {
        // The shared end of a worn power: called for natural expiry and suppression with forced
        // false, and for strain running out with forced true.
        Holder<MobEffect> worn = effectById(state.wornPower());
        ModPowers.endStolenPowerCopy(player, worn);
        // Victims get their powers back at this point, before the thief's state is rewritten.
        restoreBorrowedFrom(player);
        var cleared = state.withoutWorn();
        // The crack from the wear is already counted, so the vessel breaks here when that wear
        // filled the last crack.
        boolean broke = cleared.cracks() >= crackCapacity();
        if (broke) {
            cleared = shatter(player, cleared);
        }
        putState(player, cleared);

        if (forced && !node(player, "vessel.second_skin")) {
            STAGGERS.put(player.getUUID(), EJECT_STAGGER_TICKS);
            // Amplifier 1 is Slowness II; both effects last the same 60 ticks as the STAGGERS
            // entry that blocks siphoning.
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, EJECT_STAGGER_TICKS, 1, false, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, EJECT_STAGGER_TICKS, 0, false, false, true));
        }
        if (!broke) {
            // A shatter already showed its overlay; otherwise a forced eject says ejected and a
            // natural end says faded.
            overlay(player, forced ? "compoundvmod.vessel.overlay.ejected" : "compoundvmod.vessel.overlay.faded");
        }
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(HOLLOW_DUST, player.getX(), player.getY() + 1.0D, player.getZ(), 24, 0.4D, 0.6D, 0.4D, 0.02D);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            forced ? SoundEvents.GLASS_BREAK : SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.PLAYERS, 0.8f, forced ? 0.7f : 1.2f);
        sync(player);
    }

    // --- vessel state ----------------------------------------------------

    /** The stored vessel state, or a fresh default if none is stored yet. */
    private static CompoundvPlayerData.VesselState state(ServerPlayer player) {
        // The default is returned but not stored; it is saved only when a caller passes a state to
        // putState.
        var stored = CompoundvPlayerData.get(player).getVessel(player);
        if (stored == null) {
            return new CompoundvPlayerData.VesselState(2, "", 0, maxStrain(player), List.of(), 0, 0);
        }
        return stored;
    }

    private static void putState(ServerPlayer player, CompoundvPlayerData.VesselState state) {
        CompoundvPlayerData.get(player).putVessel(player, state);
    }

    /**
     * Command hook: sets cracks clamped to 0 through capacity and clears recovery. Returns the
     * value set, or Integer.MIN_VALUE when the player lacks the power.
     */
    public static int setCracksForCommand(ServerPlayer player, int value) {
        if (!hasPower(player)) {
            return Integer.MIN_VALUE;
        }
        var state = state(player);
        int cracks = Math.clamp(value, 0, crackCapacity());
        state = state.withCracks(cracks).withRecovery(0);
        // A wearing player at capacity is not shattered here; the break comes when the worn power
        // ends.
        if (cracks >= crackCapacity() && !state.hasWorn()) {
            state = shatter(player, state);
        }
        putState(player, state);
        sync(player);
        return cracks;
    }

    /**
     * One-line dump for a command; stolenState reads StolenPowerState and shows NONE when no
     * stolen power is found.
     */
    public static String describeForCommand(ServerPlayer player) {
        var state = state(player);
        var stolen = StolenPowerState.stolenPower(player);
        return "strain=" + state.strain() + "/" + maxStrain(player)
            + " cracks=" + state.cracks() + "/" + crackCapacity()
            + " recovery=" + state.recoveryTicks() + "t"
            + " worn=" + (state.wornPower().isEmpty() ? "-" : state.wornPower())
            + " stolenState=" + (stolen == null ? "NONE" : ("STOLEN_TEMP:" + effectId(stolen)))
            + " traces=" + state.traces().size();
    }

    private static int crackCapacity() {
        // At least 1, so a config value of zero or less cannot make every vessel count as already
        // full.
        return Math.max(1, ModConfig.get().vesselCrackCapacity());
    }

    private static int recoverySeconds(CompoundvPlayerData.VesselState state) {
        // Rounds up to whole seconds: 21 ticks shows 2, and 0 still shows 1.
        return Math.max(1, (state.recoveryTicks() + 19) / 20);
    }

    /** Shatters the vessel: strain empties and the recovery timer starts. */
    private static CompoundvPlayerData.VesselState shatter(ServerPlayer player, CompoundvPlayerData.VesselState state) {
        // Returns the new state without storing it; each caller must put it.
        int recovery = ModConfig.get().vesselRecoveryTicks();
        overlay(player, "compoundvmod.vessel.overlay.shattered");
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(HOLLOW_DUST, player.getX(), player.getY() + 1.0D, player.getZ(), 48, 0.5D, 0.8D, 0.5D, 0.06D);
            level.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + 1.0D, player.getZ(), 10, 0.3D, 0.5D, 0.3D, 0.02D);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2f, 0.55f);
        return state.withStrain(0).withRecovery(recovery);
    }

    private static int maxStrain(ServerPlayer player) {
        // Reads the stored record directly instead of calling state, because state calls this
        // method to build its default and would recurse.
        var stored = CompoundvPlayerData.get(player).getVessel(player);
        return maxStrain(player, stored == null ? 0 : stored.traces().size());
    }

    /** Greater Strain raises the cap by half; Living Archive adds 3 per trace, up to 30. */
    private static int maxStrain(ServerPlayer player, int traces) {
        // Example: a base of 100 becomes 150 with Greater Strain; with Living Archive 4 traces add
        // 12 for 162, and 10 or more traces add the full 30.
        int base = Math.max(1, ModConfig.get().vesselMaxStrain());
        int max = node(player, "vessel.greater_strain") ? base + base / 2 : base;
        if (node(player, "vessel.living_archive")) {
            max += Math.min(30, Math.max(0, traces) * 3);
        }
        return max;
    }

    /**
     * Starts a fresh vessel with zero traces and full strain, replacing any stored state.
     */
    public static void initialize(ServerPlayer player) {
        putState(player, new CompoundvPlayerData.VesselState(2, "", 0, maxStrain(player, 0), List.of(), 0, 0));
        sync(player);
    }

    /**
     * Ends any worn copy, returns stolen powers and forgets this player's timers and contacts.
     * Restores where this player is the victim are kept so their power can still come back.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        var stored = CompoundvPlayerData.get(player).getVessel(player);
        if (stored != null && stored.hasWorn()) {
            ModPowers.endStolenPowerCopy(player, effectById(stored.wornPower()));
            putState(player, stored.withoutWorn());
        } else {
            // Nothing recorded as worn: still end any stolen power copy.
            ModPowers.endStolenPowerCopy(player, null);
        }
        // Return anything this player had stolen before forgetting them.
        restoreBorrowedFrom(player);
        UUID id = player.getUUID();
        SIPHON_COOLDOWNS.remove(id);
        ECHO_COOLDOWNS.remove(id);
        READ_COOLDOWNS.remove(id);
        STAGGERS.remove(id);
        CONTACTS.remove(id);
    }

    private static boolean canUse(ServerPlayer player) {
        // hasPower alone gates passive upkeep and contact; actions also need the player to be out
        // of spectator mode and not suppressed.
        return hasPower(player) && !player.isSpectator() && !PowerSuppressionHandler.isSuppressed(player);
    }

    private static boolean hasPower(ServerPlayer player) {
        return powerEffect != null && player != null && player.hasEffect(powerEffect);
    }

    // --- contact (a target must have been touched recently) --------------

    /** Siphoning needs recent contact with the target. */
    private static boolean inContact(ServerPlayer player, LivingEntity target) {
        // Rip skips the contact check on targets below half health.
        if (node(player, "vessel.rip") && target.getHealth() < target.getMaxHealth() * 0.5F) {
            return true;
        }
        Map<UUID, Integer> contacts = CONTACTS.get(player.getUUID());
        return contacts != null && contacts.getOrDefault(target.getUUID(), 0) > 0;
    }

    private static void rememberContact(ServerPlayer player, LivingEntity target) {
        // A new hit resets the window for that target to the full 40 ticks, or 80 with Vein Sense,
        // instead of adding to what remains.
        CONTACTS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
            .put(target.getUUID(), node(player, "vessel.vein_sense") ? VEIN_SENSE_CONTACT_TICKS : CONTACT_WINDOW_TICKS);
    }

    private static void tickContacts(UUID id) {
        Map<UUID, Integer> contacts = CONTACTS.get(id);
        if (contacts == null) {
            return;
        }
        // Decrement first, then drop entries that reached zero, so a window of 40 expires after 40
        // of the vessel's ticks; the map is removed once empty.
        contacts.replaceAll((ignored, ticks) -> ticks - 1);
        contacts.values().removeIf(ticks -> ticks <= 0);
        if (contacts.isEmpty()) {
            CONTACTS.remove(id);
        }
    }

    // --- upgrade-node gating ---------------------------------------------

    private static boolean node(ServerPlayer player, String nodeId) {
        // Upgrade checks are silent; use unlocked when the player should see a locked message.
        return PowerProgression.hasNode(player, nodeId);
    }

    /** Shows the locked overlay when the node is missing. */
    private static boolean unlocked(ServerPlayer player, String nodeId) {
        if (node(player, nodeId)) {
            return true;
        }
        overlay(player, "compoundvmod.vessel.overlay.locked");
        return false;
    }

    private static String effectId(Holder<MobEffect> effect) {
        Identifier key = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        // Only the path of the registry key is kept, so ids stored in state and traces have no
        // namespace.
        return key == null ? "" : key.getPath();
    }

    /**
     * Linear search over the V power effects only, so an empty id or an id outside that set gives
     * null.
     */
    private static Holder<MobEffect> effectById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Holder<MobEffect> effect : ModEffects.vPowerEffects()) {
            if (effectId(effect).equals(id)) {
                return effect;
            }
        }
        return null;
    }

    private static String powerNameKey(String id) {
        return "effect.compoundvmod." + id;
    }

    private static LivingEntity lookedAtTarget(ServerPlayer player, double range) {
        // The ray runs from the eyes along the look direction for the given range; the search box
        // is swept along that ray and padded 1 block so nearby candidates are included.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = eye.add(look.scale(range));
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);
        LivingEntity closest = null;
        double closestDistance = range;

        for (LivingEntity candidate : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
            entity -> entity != player && entity.isAlive() && !entity.isSpectator())) {
            // Each candidate's box is grown by 0.35 before clipping, so near misses still hit; a
            // clip miss or blocked line of sight rejects it.
            var clip = candidate.getBoundingBox().inflate(0.35D).clip(eye, end);
            if (clip.isEmpty() || !player.hasLineOfSight(candidate)) {
                continue;
            }
            double distance = clip.get().distanceTo(eye);
            // Keeps the nearest hit measured from the eyes; starting at the range means only hits
            // strictly closer than the range count.
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = candidate;
            }
        }

        return closest;
    }

    /**
     * Siphon effect at the target: a dust burst plus a few soul particles.
     */
    private static void siphonBurst(ServerLevel level, Vec3 center) {
        level.sendParticles(VESSEL_DUST, center.x, center.y, center.z, 26, 0.35D, 0.4D, 0.35D, 0.05D);
        level.sendParticles(ParticleTypes.SCULK_SOUL, center.x, center.y, center.z, 6, 0.2D, 0.3D, 0.2D, 0.02D);
    }

    /**
     * Called once a second while a power is worn, so the aura is a light trickle of dust.
     */
    private static void wornAura(ServerLevel level, ServerPlayer wearer) {
        level.sendParticles(VESSEL_DUST, wearer.getX(), wearer.getY() + 1.1D, wearer.getZ(), 3, 0.35D, 0.45D, 0.35D, 0.01D);
    }

    private static void tickDown(Map<UUID, Integer> timers, UUID player) {
        int remaining = timers.getOrDefault(player, 0);
        // A count of 1 or no entry removes the key, so the map never holds zero or negative
        // values.
        if (remaining <= 1) {
            timers.remove(player);
        } else {
            timers.put(player, remaining - 1);
        }
    }

    private static void overlay(ServerPlayer player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    private static void sync(ServerPlayer player) {
        // Clients that cannot receive this payload get nothing and the state is still kept on the
        // server.
        if (!ServerPlayNetworking.canSend(player, VesselSyncPayload.TYPE)) {
            return;
        }
        UUID id = player.getUUID();
        var state = state(player);
        // Sends the full HUD snapshot, including the configured recovery length next to the
        // remaining recovery.
        ServerPlayNetworking.send(player, new VesselSyncPayload(
            true,
            state.strain(),
            maxStrain(player),
            state.wornTicksRemaining(),
            state.hasWorn() ? powerNameKey(state.wornPower()) : "",
            state.hasWorn() ? state.wornPower() : "",
            state.traces().size(),
            SIPHON_COOLDOWNS.getOrDefault(id, 0),
            ECHO_COOLDOWNS.getOrDefault(id, 0),
            state.cracks(),
            crackCapacity(),
            state.recoveryTicks(),
            ModConfig.get().vesselRecoveryTicks()
        ));
    }

    private static void syncInactive(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, VesselSyncPayload.TYPE)) {
            // Sent once when the power is lost, with the first field false where sync sends true.
            ServerPlayNetworking.send(player, new VesselSyncPayload(false, 0, 1, 0, "", "", 0, 0, 0, 0, 1, 0, 1));
        }
    }

    /**
     * Several expressions share one effect, such as three that all map to KINETIC; any expression
     * not listed yields null.
     */
    private static Map<String, Holder<MobEffect>> buildExpressionPowers() {
        Map<String, Holder<MobEffect>> map = new LinkedHashMap<>();
        map.put("heat_vision", ModEffects.HEAT_VISION);
        map.put("telekinesis", ModEffects.TELEKINESIS);
        map.put("regeneration", ModEffects.REGENARATION);
        map.put("necrotic_regeneration", ModEffects.REGENARATION);
        map.put("burst_speed", ModEffects.SPEEDSTER);
        map.put("teleportation", ModEffects.HUGHIE_TELEPORT);
        map.put("duplication", ModEffects.SPLINTER);
        map.put("electricity", ModEffects.CONDUIT);
        map.put("enhanced_strength", ModEffects.KINETIC);
        map.put("frenzy", ModEffects.KINETIC);
        map.put("enhanced_senses", ModEffects.RESONANCE);
        map.put("charge", ModEffects.KINETIC);
        // Map.copyOf makes the table immutable and does not keep the insertion order, which is
        // fine because it is only used for lookups.
        return Map.copyOf(map);
    }
}
