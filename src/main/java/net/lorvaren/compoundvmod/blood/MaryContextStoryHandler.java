/*
 * Drives context-triggered Mary dialogue for players who have the blood path and have been
 * introduced to Mary. Per-level server ticks sample bond tier changes, combat pressure, world
 * situations and owned pets, while damage and death events feed a per-player combat session. Story
 * lines are queued into the player's BloodMemoryState, committed back as an attachment, and only
 * the queue head is handed to MaryDialogueDeliveryManager; combat, frenzy and ambient lines are
 * requested directly without queuing. Transient counters live in an in-memory map keyed by player
 * UUID that is dropped on disconnect, on server stop, or whenever the player stops qualifying.
 * Each change builds a new state with withMemory and commits it, so later steps re-read state from
 * BloodPathHandler rather than reuse an earlier copy.
 */
package net.lorvaren.compoundvmod.blood;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.lorvaren.compoundvmod.mary.MaryDialogueCatalog;
import net.lorvaren.compoundvmod.mary.MaryDialogueDeliveryManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

public final class MaryContextStoryHandler {
    /**
     * Dialogue ids resolved through MaryDialogueCatalog and passed to the delivery manager.
     */
    private static final String FIRST_HIGH = "mary.bond.transitions.first_high_bond";
    private static final String FIRST_LOW = "mary.bond.transitions.first_low_bond";
    private static final String HIGH_TO_MID = "mary.bond.transitions.high_to_mid";
    private static final String LOW_TO_MID = "mary.bond.transitions.low_to_mid";
    private static final String HIGH_COMBAT_LOW_HP = "mary.combat.high_bond.low_hp_many_mobs";
    private static final String HIGH_COMBAT_ADVICE = "mary.combat.high_bond.mob_attack_advice";
    private static final String HIGH_COMBAT_PANIC = "mary.combat.high_bond.panic";
    private static final String LOW_COMBAT_LOW_HP = "mary.combat.low_bond.low_hp_many_mobs";
    private static final String LOW_COMBAT_ADVICE = "mary.combat.low_bond.mob_attack_advice";
    private static final String BLOODY_LITTLE_MARY = "mary.combat.special.bloody_little_mary_frenzy";
    private static final String PET_TAME_HIGH = "mary.bond.high.pet_tame";
    private static final String PET_TAME_LOW = "mary.bond.low.pet_tame";
    private static final String PET_DIE_HIGH = "mary.bond.high.pet_die";
    private static final String PET_DIE_LOW = "mary.bond.low.pet_die";
    private static final String RAIN_REACT = "mary.story.world.rain_react";
    private static final String CAVE_ENTER = "mary.story.world.cave_enter";
    private static final String OCEAN_ANNOYED = "mary.story.world.ocean_annoyed";
    private static final String NETHER_ENTRY = "mary.story.world.nether_first_entry";
    private static final String NETHER_FORTRESS = "mary.story.world.nether_fortress_first";
    private static final String BEHIND_YOU = "mary.ambient.behind_you";

    /**
     * Memory keys stored in BloodMemoryState; the first-time keys make their dialogue fire at most
     * once per player.
     */
    private static final String MEMORY_FIRST_HIGH = "bond.transition.first_high";
    private static final String MEMORY_FIRST_LOW = "bond.transition.first_low";
    private static final String MEMORY_RAIN = "world.first.rain_shelter";
    private static final String MEMORY_CAVE = "world.first.cave_shelter";
    private static final String MEMORY_OCEAN = "world.first.ocean_crossing";
    private static final String MEMORY_NETHER = "world.first.nether_entry";
    private static final String MEMORY_FORTRESS = "world.first.nether_fortress";
    /**
     * Public so other code can raise this flag; retryDeferredPersistentFacts turns it into a
     * queued lore dialogue once the queue accepts it.
     */
    public static final String MEMORY_COMPOUND_REJECTION_PENDING = "story.compound_v_rejection_pending";
    private static final String MEMORY_PET_DEATH_HIGH_PENDING = "pet.death.pending.high";
    private static final String MEMORY_PET_DEATH_LOW_PENDING = "pet.death.pending.low";

    /**
     * Tier codes compared directly with bondLevel(), lastBondTier() and the values returned by
     * requiredTier.
     */
    private static final int MID = 1;
    private static final int LOW = 0;
    private static final int HIGH = 2;
    /**
     * Hysteresis: entering HIGH needs bond >= 25 but leaving it needs bond < 18, mirrored at -25
     * and -18 for LOW, so a bond hovering near a boundary does not flip tiers every tick.
     */
    private static final int BOND_ENTER_THRESHOLD = 25;
    private static final int BOND_EXIT_THRESHOLD = 18;
    /**
     * All durations are game ticks at 20 per second: 2400 ticks is two minutes between tier
     * transitions.
     */
    private static final long BOND_TRANSITION_COOLDOWN = 20L * 120L;
    /**
     * 160 ticks (8 s) without hostility or damage ends a combat session; damage more than 100
     * ticks old no longer counts as recent.
     */
    private static final long COMBAT_END_GRACE = 160L;
    private static final long COMBAT_DAMAGE_WINDOW = 100L;
    /**
     * Tame reactions wait 60 to 160 ticks after a pet is first observed, chosen per pet by
     * petTameReactionDelay.
     */
    private static final long PET_TAME_REACTION_MIN = 60L;
    private static final long PET_TAME_REACTION_MAX = 160L;
    /**
     * A pet must have been observed for 6000 ticks (5 min) before a LOW-tier death line, or 24000
     * ticks (20 min) for HIGH.
     */
    private static final long PET_LOW_DEATH_MINIMUM = 20L * 60L * 5L;
    private static final long PET_HIGH_DEATH_MINIMUM = 20L * 60L * 20L;
    /**
     * The first behind-you line needs 24000 ticks (20 min) after awakening; later ones need 36000
     * ticks (30 min) after the last.
     */
    private static final long BEHIND_FIRST_ELIGIBILITY = 20L * 20L * 60L;
    private static final long BEHIND_COOLDOWN = 20L * 30L * 60L;
    /**
     * Used as a 1-in-3600 roll; tickBehindYou runs once per 20 ticks, so this is one roll per
     * second.
     */
    private static final int BEHIND_CHANCE_PER_SECOND = 3600;
    private static final double PET_SCAN_RADIUS = 72.0;
    private static final double COMBAT_SCAN_RADIUS = 18.0;

    /**
     * Structure tag in the mod's own namespace that isInsideNetherFortress tests the player's
     * position against.
     */
    private static final TagKey<Structure> NETHER_FORTRESSES = TagKey.create(
            Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("compoundvmod", "mary_nether_fortresses")
    );

    /**
     * Per-player transient state, never persisted; it is read and written from server tick and
     * entity event callbacks.
     */
    private static final Map<UUID, ContextRuntime> RUNTIMES = new HashMap<>();
    private static boolean registered;

    private MaryContextStoryHandler() {
    }

    /**
     * The registered flag keeps repeated calls from attaching every listener a second time.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_LEVEL_TICK.register(MaryContextStoryHandler::tickLevel);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(MaryContextStoryHandler::afterDamage);
        ServerLivingEntityEvents.AFTER_DEATH.register(MaryContextStoryHandler::afterDeath);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clearPlayer(handler.getPlayer()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearAll());
    }

    /**
     * Requests the frenzy line immediately at the player's current tier without queuing it; false
     * when the player does not qualify or the catalog or delivery manager refuses.
     */
    public static boolean triggerBloodyLittleMary(ServerPlayer player) {
        BloodPathState state = BloodPathHandler.state(player);
        return BloodPathHandler.hasBloodPath(player) && state.maryIntroduced()
                && requestContextDialogue(player, BLOODY_LITTLE_MARY, state.bondLevel());
    }

    /**
     * Returns true when the dialogue ends up pending, either already queued or newly accepted;
     * queueDialogue can refuse, which shows as the id missing from the returned memory.
     */
    public static boolean queuePersistentDialogue(ServerPlayer player, String idOrAlias) {
        String canonical = MaryDialogueCatalog.resolveId(idOrAlias);
        MaryDialogueCatalog.DialogueDefinition definition = canonical == null ? null : MaryDialogueCatalog.get(canonical);
        BloodPathState state = BloodPathHandler.state(player);
        if (!BloodPathHandler.hasBloodPath(player) || !state.maryIntroduced() || definition == null
                || !matchesBondRequirement(definition, state.bondLevel())) {
            return false;
        }
        BloodMemoryState memory = state.memory();
        BloodMemoryState next = memory.queueDialogue(canonical);
        // State is committed and synced only when the queue actually changed, so re-queuing an
        // already pending id is a no-op apart from the delivery request.
        if (memory.hasPendingDialogue(canonical) || next.hasPendingDialogue(canonical)) {
            if (!next.equals(memory)) {
                commit(player, state.withMemory(next));
                BloodPathHandler.sync(player);
            }
            // Delivery is requested for the queue head, which may be an earlier pending line
            // rather than the one just queued.
            requestPersistentHead(player);
            return true;
        }
        return false;
    }

    /**
     * Acknowledgement is accepted only for the current queue head, so lines are consumed strictly
     * in order; an out-of-order id returns false and leaves the queue untouched.
     */
    public static boolean acknowledgePersistentDialogue(ServerPlayer player, String idOrAlias) {
        String canonical = MaryDialogueCatalog.resolveId(idOrAlias);
        if (canonical == null) {
            return false;
        }
        BloodPathState state = BloodPathHandler.state(player);
        if (state.memory().pendingDialogues().isEmpty()
                || !state.memory().pendingDialogues().getFirst().equals(canonical)) {
            return false;
        }
        commit(player, state.withMemory(state.memory().acknowledgeDialogue(canonical)));
        BloodPathHandler.sync(player);
        return true;
    }

    /**
     * Re-requests the head on every call; tickLevel calls this once per second for each qualifying
     * player.
     */
    public static void replayPersistentDialogues(ServerPlayer player) {
        BloodPathState state = BloodPathHandler.state(player);
        if (!BloodPathHandler.hasBloodPath(player) || !state.maryIntroduced()
                || state.memory().pendingDialogues().isEmpty()) {
            return;
        }
        requestPersistentDelivery(player, state.memory().pendingDialogues().getFirst());
    }

    public static void clearPlayer(ServerPlayer player) {
        if (player != null) {
            RUNTIMES.remove(player.getUUID());
        }
    }

    public static void clearAll() {
        RUNTIMES.clear();
    }

    /**
     * Runs after each level tick for that level's players; a player who loses the blood path, is
     * not introduced, dies or spectates has the runtime dropped, so every counter and combat
     * session starts over.
     */
    private static void tickLevel(ServerLevel level) {
        long game = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            BloodPathState state = BloodPathHandler.state(player);
            if (!BloodPathHandler.hasBloodPath(player) || !state.maryIntroduced() || !player.isAlive()
                    || player.isSpectator()) {
                RUNTIMES.remove(player.getUUID());
                continue;
            }
            // The runtime is created here or by afterDamage, and afterDeath only counts kills once
            // one exists.
            ContextRuntime runtime = RUNTIMES.computeIfAbsent(player.getUUID(), ignored -> new ContextRuntime());
            if (game % 20L == 0L) {
                // Deferred flags are retried before the replay so a line queued here can be
                // requested in the same pass.
                retryDeferredPersistentFacts(player);
                replayPersistentDialogues(player);
            }
            // State is re-read because the retry, and later the bond transition, may have
            // committed a new state.
            state = BloodPathHandler.state(player);
            tickBondTransitions(player, state, game);
            state = BloodPathHandler.state(player);
            // Cadence: bond every tick, combat every 10 ticks, world every 20, pets every 100.
            if (game % 10L == 0L) {
                tickCombat(player, state, runtime, game);
            }
            if (game % 20L == 0L) {
                tickWorld(player, state, runtime, game);
            }
            if (game % 100L == 0L) {
                tickPets(player, game);
            }
        }
    }

    /**
     * Moves the stored tier one step at a time with a 2400-tick cooldown between steps and queues
     * a matching line; for example, leaving HIGH for MID at tick 1000 blocks any further step
     * until tick 3400.
     */
    private static void tickBondTransitions(ServerPlayer player, BloodPathState state, long game) {
        BloodMemoryState memory = state.memory();
        int previous = memory.lastBondTier();
        int current = stableBondTier(previous, state.bond());
        if (current == previous || game < memory.bondTransitionCooldownUntil()) {
            return;
        }
        // A jump between HIGH and LOW always passes through MID first.
        int next = previous == HIGH && current == LOW || previous == LOW && current == HIGH ? MID : current;
        String dialogue = null;
        String firstMemory = null;
        // Falling back to MID always gets a line, but reaching HIGH or LOW from MID gets one only
        // the first time.
        if (previous == HIGH && next == MID) {
            dialogue = HIGH_TO_MID;
        } else if (previous == LOW && next == MID) {
            dialogue = LOW_TO_MID;
        } else if (previous == MID && next == HIGH && !memory.remembers(MEMORY_FIRST_HIGH)) {
            dialogue = FIRST_HIGH;
            firstMemory = MEMORY_FIRST_HIGH;
        } else if (previous == MID && next == LOW && !memory.remembers(MEMORY_FIRST_LOW)) {
            dialogue = FIRST_LOW;
            firstMemory = MEMORY_FIRST_LOW;
        }

        BloodMemoryState next_memory = memory.withBondTracking(next, game + BOND_TRANSITION_COOLDOWN);
        if (dialogue != null) {
            next_memory = next_memory.queueDialogue(dialogue);
            // If the queue refuses the line, nothing is committed, so the tier stays unchanged and
            // the same transition is tried again on the next tick.
            if (!next_memory.hasPendingDialogue(dialogue)) {
                return;
            }
            if (firstMemory != null) {
                next_memory = next_memory.remember(firstMemory);
            }
        } else if (next == HIGH) {
            next_memory = next_memory.remember(MEMORY_FIRST_HIGH);
        } else if (next == LOW) {
            next_memory = next_memory.remember(MEMORY_FIRST_LOW);
        }
        commit(player, state.withMemory(next_memory));
        if (dialogue != null) {
            requestPersistentHead(player);
        }
    }

    /**
     * Applies the hysteresis thresholds relative to the previous tier: from MID a bond of 25 gives
     * HIGH; from HIGH a bond of 20 stays HIGH and 17 drops to MID; from LOW -18 stays LOW and -17
     * rises to MID.
     */
    private static int stableBondTier(int previous, int bond) {
        if (previous == HIGH) {
            return bond < BOND_EXIT_THRESHOLD ? MID : HIGH;
        }
        if (previous == LOW) {
            return bond > -BOND_EXIT_THRESHOLD ? MID : LOW;
        }
        if (bond >= BOND_ENTER_THRESHOLD) {
            return HIGH;
        }
        if (bond <= -BOND_ENTER_THRESHOLD) {
            return LOW;
        }
        return MID;
    }

    /**
     * Folds a hit on a qualifying player from a living attacker other than themselves into the
     * combat session, starting a new one if none exists or the last hostility was over 160 ticks
     * ago.
     */
    private static void afterDamage(
            LivingEntity entity, DamageSource source, float baseDamage, float damageTaken, boolean blocked
    ) {
        if (!(entity instanceof ServerPlayer player) || damageTaken <= 0.0F) {
            return;
        }
        BloodPathState state = BloodPathHandler.state(player);
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
        if (!BloodPathHandler.hasBloodPath(player) || !state.maryIntroduced() || attacker == null || attacker == player) {
            return;
        }
        long game = player.level().getGameTime();
        ContextRuntime runtime = RUNTIMES.computeIfAbsent(player.getUUID(), ignored -> new ContextRuntime());
        CombatSession session = runtime.combat;
        if (session == null || game - session.lastHostileAt > COMBAT_END_GRACE) {
            session = new CombatSession(game);
            runtime.combat = session;
        }
        // recentDamage sums hits spaced no more than 100 ticks apart: 4 damage at tick 0 and 3 at
        // tick 50 give 7, while a hit at tick 200 starts again from zero.
        if (game - session.lastDamageAt > COMBAT_DAMAGE_WINDOW) {
            session.recentDamage = 0.0F;
        }
        session.recentDamage += damageTaken;
        session.lastDamage = damageTaken;
        session.lastDamageAt = game;
        session.lastHostileAt = game;
    }

    /**
     * Kills are counted only when this player already has a runtime, which needs the player to
     * qualify; the pet branch runs for any tamable death whoever the killer was.
     */
    private static void afterDeath(LivingEntity entity, DamageSource source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            ContextRuntime runtime = RUNTIMES.get(player.getUUID());
            if (runtime != null && BloodPathHandler.hasBloodPath(player) && BloodPathHandler.state(player).maryIntroduced()) {
                if (runtime.combat == null) {
                    runtime.combat = new CombatSession(player.level().getGameTime());
                }
                runtime.combat.kills++;
                runtime.combat.lastHostileAt = player.level().getGameTime();
            }
        }
        if (entity instanceof TamableAnimal pet) {
            reactToPetDeath(pet);
        }
    }

    /**
     * Scans an 18-block box for live mobs that target the player or are enemies within 8 blocks
     * (64 is 8 squared); only targeting mobs open a session or count as hostility.
     */
    private static void tickCombat(ServerPlayer player, BloodPathState state, ContextRuntime runtime, long game) {
        List<Mob> nearby = player.level().getEntities(
                EntityTypeTest.forClass(Mob.class),
                player.getBoundingBox().inflate(COMBAT_SCAN_RADIUS),
                mob -> mob.isAlive() && (mob.getTarget() == player || (mob instanceof Enemy && mob.distanceToSqr(player) <= 64.0))
        );
        int targeting = 0;
        for (Mob mob : nearby) {
            if (mob.getTarget() == player) {
                targeting++;
            }
        }

        CombatSession combat = runtime.combat;
        if (combat == null && targeting > 0) {
            combat = new CombatSession(game);
            runtime.combat = combat;
        }
        if (combat == null) {
            return;
        }
        if (targeting > 0) {
            combat.lastHostileAt = game;
        }
        combat.nearbyHostiles = nearby.size();
        combat.currentHealth = player.getHealth();
        // Clearing lastDamage here keeps an old heavy hit from later triggering the panic line.
        if (game - combat.lastDamageAt > COMBAT_DAMAGE_WINDOW) {
            combat.recentDamage = 0.0F;
            combat.lastDamage = 0.0F;
        }
        // A session ends only when both hostility and damage have been absent for over 160 ticks.
        if (game - combat.lastHostileAt > COMBAT_END_GRACE && game - combat.lastDamageAt > COMBAT_END_GRACE) {
            runtime.combat = null;
            return;
        }
        // At most one combat line plays per session.
        if (combat.dialoguesPlayed >= 1) {
            return;
        }
        // The max(1, ...) guard avoids dividing by a max health below one.
        float healthRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
        long duration = game - combat.startedAt;
        String dialogue = null;
        // Example: with max health 20 and health 6 the ratio is 0.3, so four nearby mobs after 60
        // ticks give the low-health line; panic needs a last hit of at least 5.6 with health at
        // most 9. MID tier gets no combat lines.
        if (state.bondLevel() == HIGH) {
            if (healthRatio <= 0.35F && nearby.size() >= 4 && duration >= 60L) {
                dialogue = HIGH_COMBAT_LOW_HP;
            } else if (combat.lastDamage >= player.getMaxHealth() * 0.28F && healthRatio <= 0.45F && targeting >= 1) {
                dialogue = HIGH_COMBAT_PANIC;
            } else if (duration >= 240L && nearby.size() >= 3 && (combat.kills > 0 || combat.recentDamage > 0.0F)) {
                dialogue = HIGH_COMBAT_ADVICE;
            }
        } else if (state.bondLevel() == LOW) {
            if (healthRatio <= 0.35F && nearby.size() >= 4 && duration >= 60L) {
                dialogue = LOW_COMBAT_LOW_HP;
            } else if (duration >= 220L && nearby.size() >= 3 && (combat.kills > 0 || combat.recentDamage > 0.0F)) {
                dialogue = LOW_COMBAT_ADVICE;
            }
        }
        // The counter moves only when delivery accepts, so a refused request is retried on the
        // next 10-tick check.
        if (dialogue != null && requestContextDialogue(player, dialogue, state.bondLevel())) {
            combat.dialoguesPlayed++;
            combat.lastDialogueAt = game;
        }
    }

    /**
     * Called every 20 ticks, so each counter adds 20 per call and counts elapsed ticks.
     */
    private static void tickWorld(ServerPlayer player, BloodPathState state, ContextRuntime runtime, long game) {
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        boolean overworld = level.dimension() == Level.OVERWORLD;
        // The rain reaction needs overworld daytime with sky visible and rain at the player's
        // block; dry exposure only records the daylight time.
        boolean exposed = overworld && level.isBrightOutside() && level.canSeeSky(pos);
        boolean sheltered = exposed && level.isRainingAt(pos);
        if (exposed && !sheltered) {
            runtime.lastDirectDaylightAt = game;
        }
        if (sheltered) {
            triggerFirstWorldEvent(player, MEMORY_RAIN, RAIN_REACT);
        }

        // A cave line needs continuous cover: 200 ticks (10 s) when direct daylight was seen
        // within the last 2400 ticks, or 600 ticks (30 s) at least 8 blocks below sea level.
        boolean cave = overworld && !level.canSeeSky(pos) && level.getBrightness(LightLayer.SKY, pos) <= 7;
        runtime.caveShelterTicks = cave ? runtime.caveShelterTicks + 20 : 0;
        // A daylight time of 0 means none has been seen since the runtime was created.
        boolean recentSun = runtime.lastDirectDaylightAt > 0L
                && game - runtime.lastDirectDaylightAt <= 2400L;
        boolean deep = pos.getY() <= level.getSeaLevel() - 8;
        if (cave && ((recentSun && runtime.caveShelterTicks >= 200) || (deep && runtime.caveShelterTicks >= 600))) {
            triggerFirstWorldEvent(player, MEMORY_CAVE, CAVE_ENTER);
        }

        boolean ocean = level.getBiome(pos).is(BiomeTags.IS_OCEAN);
        if (!ocean) {
            runtime.oceanTicks = 0;
            runtime.oceanStart = null;
        } else {
            // The ocean start is fixed on entering an ocean biome and cleared on leaving, so
            // distance is measured per continuous crossing.
            if (runtime.oceanStart == null) {
                runtime.oceanStart = player.position();
            }
            runtime.oceanTicks += 20;
            // A hunger stage of 1 or more lowers the requirement from 900 ticks and 64 blocks to
            // 400 ticks and 36 blocks; squared distances are compared to avoid a square root.
            boolean annoyed = state.hungerStage() >= 1;
            int requiredTicks = annoyed ? 400 : 900;
            double requiredDistance = annoyed ? 36.0 : 64.0;
            if (runtime.oceanTicks >= requiredTicks && horizontalDistanceSqr(runtime.oceanStart, player.position()) >= requiredDistance * requiredDistance) {
                triggerFirstWorldEvent(player, MEMORY_OCEAN, OCEAN_ANNOYED);
            }
        }

        if (level.dimension() != Level.NETHER) {
            runtime.netherTicks = 0;
            runtime.fortressTicks = 0;
        } else {
            // Ten seconds (200 ticks) in the Nether give the entry line.
            runtime.netherTicks += 20;
            if (runtime.netherTicks >= 200) {
                triggerFirstWorldEvent(player, MEMORY_NETHER, NETHER_ENTRY);
            }
            // State is re-read because the nether entry may have just been committed in this call;
            // fortress time counts only after that memory exists and needs three consecutive
            // checks inside.
            BloodPathState current = BloodPathHandler.state(player);
            boolean fortress = current.memory().remembers(MEMORY_NETHER) && isInsideNetherFortress(level, pos);
            runtime.fortressTicks = fortress ? runtime.fortressTicks + 20 : 0;
            if (runtime.fortressTicks >= 60) {
                triggerFirstWorldEvent(player, MEMORY_FORTRESS, NETHER_FORTRESS);
            }
        }
        tickBehindYou(player, runtime, game);
    }

    /**
     * A missing or invalid structure start counts as outside a fortress.
     */
    private static boolean isInsideNetherFortress(ServerLevel level, BlockPos pos) {
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, NETHER_FORTRESSES);
        return start != null && start.isValid();
    }

    /**
     * The first line is timed from awakenedAt, later ones from the last delivery; blocked during
     * combat, while a delivery is outstanding or while any story is active, and only in caves or
     * at night under open overworld sky.
     */
    private static void tickBehindYou(ServerPlayer player, ContextRuntime runtime, long game) {
        BloodPathState state = BloodPathHandler.state(player);
        long last = state.memory().lastBehindYouAt();
        long eligibleAt = last > 0L ? state.memory().lastBehindYouAt() : state.awakenedAt();
        long eligibility = last > 0L ? BEHIND_COOLDOWN : BEHIND_FIRST_ELIGIBILITY;
        if (game - eligibleAt < eligibility || runtime.combat != null
                || MaryDialogueDeliveryManager.hasOutstanding(player) || hasActiveStory(state)) {
            return;
        }
        BlockPos pos = player.blockPosition();
        boolean cave = !player.level().canSeeSky(pos) && player.level().getBrightness(LightLayer.SKY, pos) <= 7;
        boolean night = player.level().dimension() == Level.OVERWORLD && !player.level().isBrightOutside()
                && player.level().canSeeSky(pos);
        // At one roll per second the expected wait once eligible is about 3600 seconds of
        // qualifying time.
        if ((!cave && !night) || player.getRandom().nextInt(BEHIND_CHANCE_PER_SECOND) != 0) {
            return;
        }
        // The timestamp is committed only when delivery accepts, so a refused line keeps the
        // player eligible.
        if (requestContextDialogue(player, BEHIND_YOU, state.bondLevel())) {
            commit(player, state.withMemory(state.memory().withLastBehindYouAt(game)));
        }
    }

    /**
     * Any pending or active location, village or queued story counts, as does any bit at position
     * 16 or above of storyFlags.
     */
    private static boolean hasActiveStory(BloodPathState state) {
        return state.memory().locations().session().active()
                || !state.memory().locations().pendingDialogues().isEmpty()
                || state.village().active()
                || !state.village().pendingDialogues().isEmpty()
                || !state.memory().pendingDialogues().isEmpty()
                || (state.storyFlags() >>> 16) != 0;
    }

    /**
     * Checks every 100 ticks for live tamed pets the player owns within 72 blocks, recording first
     * sightings and queuing one tame reaction per pet after its delay.
     */
    private static void tickPets(ServerPlayer player, long game) {
        for (TamableAnimal pet : player.level().getEntities(
                EntityTypeTest.forClass(TamableAnimal.class),
                player.getBoundingBox().inflate(PET_SCAN_RADIUS),
                candidate -> candidate.isAlive() && candidate.isTame() && isOwnedBy(candidate, player.getUUID())
        )) {
            // State is re-read for each pet because a commit for an earlier pet replaces it.
            BloodPathState state = BloodPathHandler.state(player);
            BloodMemoryState memory = state.memory().observePet(pet.getUUID(), game);
            BloodPetMemory petMemory = memory.pet(pet.getUUID());
            // A null entry means observePet did not keep this pet in memory, so it is skipped.
            if (petMemory == null) {
                continue;
            }
            if (!memory.equals(state.memory())) {
                state = state.withMemory(memory);
                commit(player, state);
            }
            long reactionDelay = petTameReactionDelay(pet.getUUID());
            if (petMemory.tameDialogueResolved() || game - petMemory.firstObservedAt() < reactionDelay) {
                continue;
            }
            int tier = state.bondLevel();
            String dialogue = tier == HIGH ? PET_TAME_HIGH : tier == LOW ? PET_TAME_LOW : null;
            // At MID tier the reaction stays unresolved, so a later move to HIGH or LOW can still
            // produce it.
            if (dialogue == null) {
                continue;
            }
            BloodMemoryState next = state.memory().queueDialogue(dialogue);
            // When the queue refuses, the pet stays unresolved and is retried on the next pass.
            if (!next.hasPendingDialogue(dialogue)) {
                continue;
            }
            next = next.resolvePetTameDialogue(pet.getUUID());
            commit(player, state.withMemory(next));
            requestPersistentHead(player);
        }
    }

    /**
     * Span is 101, so the delay is 60 to 160 ticks; floorMod keeps negative hash codes in range,
     * e.g. a hash of -7 gives 94 and a delay of 154 ticks, the same for that pet on every call.
     */
    private static long petTameReactionDelay(UUID petId) {
        long span = PET_TAME_REACTION_MAX - PET_TAME_REACTION_MIN + 1L;
        return PET_TAME_REACTION_MIN + Math.floorMod(petId.hashCode(), span);
    }

    /**
     * The owner must be online and the pet must already be in memory from tickPets; age counts
     * from first observation, not from taming, and max(0, ...) guards against an observation time
     * later than the current game time.
     */
    private static void reactToPetDeath(TamableAnimal pet) {
        EntityReference<LivingEntity> owner = pet.getOwnerReference();
        if (owner == null || !(pet.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner.getUUID());
        if (player == null) {
            return;
        }
        BloodPathState state = BloodPathHandler.state(player);
        BloodPetMemory petMemory = state.memory().pet(pet.getUUID());
        if (!BloodPathHandler.hasBloodPath(player) || !state.maryIntroduced() || petMemory == null) {
            return;
        }
        long age = Math.max(0L, level.getGameTime() - petMemory.firstObservedAt());
        String dialogue = null;
        if (state.bondLevel() == HIGH && age >= PET_HIGH_DEATH_MINIMUM) {
            dialogue = PET_DIE_HIGH;
        } else if (state.bondLevel() == LOW && age >= PET_LOW_DEATH_MINIMUM) {
            dialogue = PET_DIE_LOW;
        }
        // The pet is removed from memory whatever the tier, so a second death event for the same
        // pet finds no entry and does nothing.
        BloodMemoryState memory = state.memory().removePet(pet.getUUID());
        if (dialogue != null) {
            memory = memory.queueDialogue(dialogue);
            if (!memory.hasPendingDialogue(dialogue)) {
                // Queue was full; remember the death so it can be retried later.
                memory = memory.remember(dialogue.equals(PET_DIE_HIGH)
                        ? MEMORY_PET_DEATH_HIGH_PENDING : MEMORY_PET_DEATH_LOW_PENDING);
            }
        }
        commit(player, state.withMemory(memory));
        if (dialogue != null && memory.hasPendingDialogue(dialogue)) {
            requestPersistentHead(player);
        }
    }

    private static boolean isOwnedBy(TamableAnimal pet, UUID playerId) {
        EntityReference<LivingEntity> owner = pet.getOwnerReference();
        return owner != null && owner.getUUID().equals(playerId);
    }

    /**
     * Marks the memory key only when the queue accepts the line, so a full queue leaves the event
     * to fire again on a later check.
     */
    private static boolean triggerFirstWorldEvent(ServerPlayer player, String memoryKey, String dialogueId) {
        BloodPathState state = BloodPathHandler.state(player);
        if (state.memory().remembers(memoryKey)) {
            return false;
        }
        BloodMemoryState memory = state.memory().queueDialogue(dialogueId);
        if (!memory.hasPendingDialogue(dialogueId)) {
            return false;
        }
        memory = memory.remember(memoryKey);
        commit(player, state.withMemory(memory));
        requestPersistentHead(player);
        return true;
    }

    /**
     * Each deferred flag is replaced by its queued dialogue once the queue accepts it; all three
     * are folded into one commit.
     */
    private static void retryDeferredPersistentFacts(ServerPlayer player) {
        BloodPathState state = BloodPathHandler.state(player);
        BloodMemoryState memory = state.memory();
        BloodMemoryState updated = retryDeferred(
                memory, MEMORY_COMPOUND_REJECTION_PENDING, "mary.story.lore.compound_v_rejection");
        updated = retryDeferred(updated, MEMORY_PET_DEATH_HIGH_PENDING, PET_DIE_HIGH);
        updated = retryDeferred(updated, MEMORY_PET_DEATH_LOW_PENDING, PET_DIE_LOW);
        if (!updated.equals(memory)) {
            commit(player, state.withMemory(updated));
        }
    }

    /**
     * Returns the input memory unchanged on refusal, keeping the flag for the next retry.
     */
    private static BloodMemoryState retryDeferred(BloodMemoryState memory, String memoryKey, String dialogueId) {
        if (!memory.remembers(memoryKey)) {
            return memory;
        }
        BloodMemoryState queued = memory.queueDialogue(dialogueId);
        return queued.hasPendingDialogue(dialogueId) ? queued.forget(memoryKey) : memory;
    }

    /**
     * Only the head is requested, keeping delivery in queue order; nothing is requested while a
     * location narrative is active or pending.
     */
    private static boolean requestPersistentHead(ServerPlayer player) {
        BloodPathState state = BloodPathHandler.state(player);
        if (hasLocationNarrative(state)) {
            return false;
        }
        BloodMemoryState memory = state.memory();
        return !memory.pendingDialogues().isEmpty()
                && requestPersistentDelivery(player, memory.pendingDialogues().getFirst());
    }

    /**
     * A dialogue tied to a tier is requested at that tier even if the player's bond has since
     * moved, so a queued line still passes matchesBondRequirement; ANY uses the current tier and
     * an unknown requirement is never requested.
     */
    private static boolean requestPersistentDelivery(ServerPlayer player, String dialogueId) {
        MaryDialogueCatalog.DialogueDefinition definition = MaryDialogueCatalog.get(dialogueId);
        if (definition == null) {
            return false;
        }
        int required = requiredTier(definition);
        if (required == Integer.MIN_VALUE) {
            return false;
        }
        int tier = required == -1 ? BloodPathHandler.state(player).bondLevel() : required;
        return requestContextDialogue(player, dialogueId, tier);
    }

    /**
     * Gates in order: blood path, no location narrative, a known dialogue, then a matching tier,
     * before the delivery manager decides.
     */
    private static boolean requestContextDialogue(ServerPlayer player, String idOrAlias, int bondLevel) {
        if (!BloodPathHandler.hasBloodPath(player)) {
            return false;
        }
        if (hasLocationNarrative(BloodPathHandler.state(player))) {
            return false;
        }
        String canonical = MaryDialogueCatalog.resolveId(idOrAlias);
        MaryDialogueCatalog.DialogueDefinition definition = canonical == null ? null : MaryDialogueCatalog.get(canonical);
        if (definition == null || !matchesBondRequirement(definition, bondLevel)) {
            return false;
        }
        return MaryDialogueDeliveryManager.request(player, canonical, bondLevel);
    }

    private static boolean hasLocationNarrative(BloodPathState state) {
        return state.memory().locations().session().active()
                || !state.memory().locations().pendingDialogues().isEmpty();
    }

    /**
     * An unknown requirement maps to Integer.MIN_VALUE, which equals neither -1 nor any tier, so
     * it never matches.
     */
    private static boolean matchesBondRequirement(MaryDialogueCatalog.DialogueDefinition definition, int bondLevel) {
        int required = requiredTier(definition);
        return required == -1 || required == bondLevel;
    }

    // -1 means any tier; Integer.MIN_VALUE marks an unknown requirement.
    private static int requiredTier(MaryDialogueCatalog.DialogueDefinition definition) {
        return switch (definition.bondRequirement()) {
            case "LOW" -> LOW;
            case "MID" -> MID;
            case "HIGH" -> HIGH;
            case "ANY" -> -1;
            default -> Integer.MIN_VALUE;
        };
    }

    /**
     * Ignores height, so climbing or diving does not count toward ocean distance.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /**
     * Writes the attachment only; client sync is the separate BloodPathHandler.sync call made by
     * the public queue and acknowledge methods.
     */
    private static void commit(ServerPlayer player, BloodPathState state) {
        player.setAttached(BloodPathAttachments.STATE, state);
    }

    /**
     * Transient per-player counters, all in game ticks, reset whenever the runtime is dropped.
     */
    private static final class ContextRuntime {
        private CombatSession combat;
        private long lastDirectDaylightAt;
        private int caveShelterTicks;
        private int oceanTicks;
        private Vec3 oceanStart;
        private int netherTicks;
        private int fortressTicks;
    }

    /**
     * Tracks one bout of fighting from its first hostility until the end grace passes; kills and
     * dialoguesPlayed only grow within a session.
     */
    private static final class CombatSession {
        private final long startedAt;
        private long lastHostileAt;
        // Far in the past, but small enough that subtracting it from a game time cannot overflow.
        private long lastDamageAt = Long.MIN_VALUE / 2L;
        private long lastDialogueAt = Long.MIN_VALUE / 2L;
        private float currentHealth;
        private float recentDamage;
        private float lastDamage;
        private int nearbyHostiles;
        private int kills;
        private int dialoguesPlayed;

        private CombatSession(long startedAt) {
            this.startedAt = startedAt;
            this.lastHostileAt = startedAt;
        }
    }
}
