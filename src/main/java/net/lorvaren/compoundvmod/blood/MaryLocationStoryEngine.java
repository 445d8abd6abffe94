/*
 * Runs a per-player story about villages, mansions and outposts. Every 40 ticks it finds a nearby
 * location, opens a session with a target goal, counts kills of the tracked villagers or illagers,
 * and ends the session as completed, refused or abandoned. Each outcome queues a dialogue id. The
 * story lives in the player's BloodPathState. Every change builds an updated state with its
 * with-methods, writes it through commit, sends the head of the pending dialogue queue, and then
 * syncs through BloodPathHandler. Two static maps hold per-player grace timers outside that state.
 * tick is the periodic driver, onKill and onDefinitiveTargetDeath feed kills in, and
 * acknowledgeDialogue pops the queue head.
 */
package net.lorvaren.compoundvmod.blood;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvaren.compoundvmod.mary.MaryDialogueCatalog;
import net.lorvaren.compoundvmod.mary.MaryDialogueDeliveryManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

public final class MaryLocationStoryEngine {
    public static final String VILLAGE_ASK_FIRST = "mary.story.locations.village.ask_first";
    public static final String VILLAGE_ASK_AFTER_MASSACRE = "mary.story.locations.village.ask_again_after_massacre";
    public static final String VILLAGE_ASK_AFTER_REFUSAL = "mary.story.locations.village.ask_again_after_refusal";
    public static final String VILLAGE_ACCEPT_AFTER_REFUSAL = "mary.story.locations.village.accept_after_previous_refusal";
    public static final String VILLAGE_CHANGE_MIND = "mary.story.locations.village.change_mind_after_previous_massacre";
    public static final String VILLAGE_FINISH_FIRST = "mary.story.locations.village.finish_first";
    public static final String VILLAGE_HALFWAY_LEAVE = "mary.story.locations.village.halfway_leave";
    public static final String VILLAGE_LEAVE_AGAIN = "mary.story.locations.village.leave_again";
    public static final String VILLAGE_REFUSE_FIRST = "mary.story.locations.village.refuse_first";
    public static final String MANSION_ASK_FIRST = "mary.story.locations.mansion.ask_first";
    public static final String MANSION_ASK_AFTER_MASSACRE = "mary.story.locations.mansion.ask_again_after_massacre";
    public static final String MANSION_ASK_AFTER_REFUSAL = "mary.story.locations.mansion.ask_again_after_refusal";
    public static final String MANSION_FINISH = "mary.story.locations.mansion.finish";
    public static final String MANSION_FIRST_BITE = "mary.story.locations.mansion.first_bite";
    public static final String MANSION_HALFWAY_LEAVE = "mary.story.locations.mansion.halfway_leave";
    public static final String MANSION_REFUSE_FIRST = "mary.story.locations.mansion.refuse_first";
    public static final String MANSION_RETURN = "mary.story.locations.mansion.return_after_halfway";
    public static final String OUTPOST_ACCEPT = "mary.story.locations.outpost.accept";
    public static final String OUTPOST_ASK_FIRST = "mary.story.locations.outpost.ask_first";
    public static final String OUTPOST_ASK_AFTER_MASSACRE = "mary.story.locations.outpost.ask_again_after_massacre";
    public static final String OUTPOST_ASK_AFTER_REFUSAL = "mary.story.locations.outpost.ask_again_after_refusal";
    public static final String OUTPOST_FINISH_FIRST = "mary.story.locations.outpost.finish_first";
    public static final String OUTPOST_KINGDOM_REVEAL = "mary.story.locations.outpost.first_kingdom_reveal";
    public static final String OUTPOST_HALFWAY_LEAVE = "mary.story.locations.outpost.halfway_leave";
    public static final String OUTPOST_REFUSE_FIRST = "mary.story.locations.outpost.refuse_first";
    public static final String OUTPOST_RETURN = "mary.story.locations.outpost.return_after_halfway";
    public static final String FINISH_REPEAT_01 = "mary.story.locations.finish_repeat_01";
    public static final String FINISH_REPEAT_02 = "mary.story.locations.finish_repeat_02";
    public static final String FINISH_REPEAT_03 = "mary.story.locations.finish_repeat_03";
    public static final String FINISH_REPEAT_04 = "mary.story.locations.finish_repeat_04";
    /**
     * Repeat-completion lines, picked by repeatCompletionDialogue as an index modulo the pool size
     * of 4.
     */
    private static final java.util.List<String> FINISH_REPEAT_POOL = java.util.List.of(FINISH_REPEAT_01, FINISH_REPEAT_02, FINISH_REPEAT_03, FINISH_REPEAT_04);
    /**
     * Indexed by the bond clamped into 0..2, so bond 0 picks the first id and bond 2 or more picks
     * the last.
     */
    private static final java.util.List<String> ACCEPT_FALLBACKS = java.util.List.of("mary.generic.pleased.pleased_01", "mary.generic.amused.amused_01", "mary.generic.amused.amused_03");
    /**
     * Indexed the same way as ACCEPT_FALLBACKS, by bond clamped into 0..2.
     */
    private static final java.util.List<String> LEAVE_FALLBACKS = java.util.List.of("mary.generic.annoyed.annoyed_02", "mary.generic.annoyed.annoyed_01", "mary.generic.annoyed.annoyed_03");
    /**
     * Structure tag whose pieces detectGenerated treats as a mansion; OUTPOSTS on the next line is
     * the outpost counterpart, and mansions are probed first.
     */
    private static final TagKey<Structure> MANSIONS = TagKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("compoundvmod", "mary_mansions"));
    private static final TagKey<Structure> OUTPOSTS = TagKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("compoundvmod", "mary_outposts"));
    /**
     * Session and discovery work in tick runs only when gameTime is a multiple of this.
     * Consecration runs before that gate, on every tick.
     */
    private static final int DISCOVERY_INTERVAL = 40;
    /**
     * Radius passed to the POI query in detectVillage. VILLAGE_POI_LINK_RADIUS below is the
     * largest horizontal step between clustered POIs.
     */
    private static final int VILLAGE_POI_RADIUS = 64;
    private static final int VILLAGE_POI_LINK_RADIUS = 32;
    /**
     * Horizontal padding added around the POI cluster's extent to form the village box that
     * villagers are counted in.
     */
    private static final int VILLAGE_TARGET_MARGIN = 28;
    /**
     * Half-width of the square box built around a given center by beginVillage and by the legacy
     * migration. VILLAGE_LEAVE_MARGIN is reused as those boxes' vertical half-height.
     */
    private static final int VILLAGE_BOUNDS_RADIUS = 68;
    private static final int VILLAGE_LEAVE_MARGIN = 48;
    private static final int VILLAGE_ANCHOR_FALLBACK_RADIUS = 128;
    /**
     * Ticks a player must stay outside the session area before leave fires. Checks happen only
     * every 40 ticks, so leave fires at the first check at least 160 ticks after the timer
     * started.
     */
    private static final int LOCATION_LEAVE_GRACE_TICKS = 160;
    private static final int STRUCTURE_LEAVE_MARGIN = 32;
    /**
     * Value passed to hasDialogueCapacity before any new session may start, in both tick and
     * beginVillage.
     */
    private static final int SESSION_DIALOGUE_RESERVE = 6;
    /**
     * Value passed to retainMostRecentPending when tick sanitizes the stored story state.
     */
    private static final int MAX_DIALOGUES_PER_LOCATION_SESSION = 4;
    /**
     * Ticks between the first outpost completion and the queued kingdom reveal. The consecration
     * ring also widens over exactly this span.
     */
    private static final int CONSECRATION_REVEAL_DELAY = 200;
    /**
     * Ticks that all tracked targets must stay missing, without interruption, before the session
     * is abandoned.
     */
    private static final int MISSING_TARGET_GRACE_TICKS = 160;
    /**
     * Game time at which each player's tracked targets were first all found missing. It is not
     * part of the committed state, and every session transition removes the entry.
     */
    private static final Map<UUID, Long> MISSING_LEDGER_SINCE = new HashMap<>();
    /**
     * Game time at which each player was first seen outside the active session area. Being back
     * inside, or any session transition, removes it.
     */
    private static final Map<UUID, Long> OUTSIDE_SESSION_SINCE = new HashMap<>();
    /**
     * Dust particles for the consecration ring and burst; VEIN_PURPLE is the second colour they
     * alternate with.
     */
    private static final DustParticleOptions CRIMSON = new DustParticleOptions(0x9E163F, 1.15F);
    private static final DustParticleOptions VEIN_PURPLE = new DustParticleOptions(0x5E185D, 0.9F);

    /**
     * Holds static members only and is never instantiated.
     */
    private MaryLocationStoryEngine() {
    }

    /** Drops only the volatile presence timers of one player. */
    static void clearRuntime(ServerPlayer player) {
        // A null player is ignored rather than throwing.
        if (player != null) {
            MISSING_LEDGER_SINCE.remove(player.getUUID());
            OUTSIDE_SESSION_SINCE.remove(player.getUUID());
        }
    }

    /** Clears the volatile presence timers of every player. */
    static void clearRuntime() {
        MISSING_LEDGER_SINCE.clear();
        OUTSIDE_SESSION_SINCE.clear();
    }

    /** Checks that every invitation/outcome combination selects a canonical dialogue. */
    public static void validateScenarioPolicy() {
        // Walks the three real location types, every outcome and bonds 0 to 2. The first failed
        // rule throws IllegalStateException through requireScenario.
        MaryLocationType[] types = {MaryLocationType.VILLAGE, MaryLocationType.MANSION, MaryLocationType.OUTPOST};
        for (MaryLocationType type : types) {
            for (MaryLocationOutcome previous : MaryLocationOutcome.values()) {
                for (int bond = 0; bond <= 2; bond++) {
                    String ask = askDialogue(type, previous);
                    requireCanonical(ask, "ask", type, previous);
                    String acceptance = acceptanceDialogue(type, previous, false, bond);
                    // After a completed visit, the first kill of a new visit of that type must
                    // produce no acceptance line.
                    if (previous == MaryLocationOutcome.COMPLETED) {
                        requireScenario(acceptance == null, "repeat massacre must not add a surprised acceptance", type, previous);
                    } else {
                        requireCanonical(acceptance, "acceptance", type, previous);
                    }
                    // A session with returned set must never queue an acceptance, whatever the
                    // earlier outcome.
                    requireScenario(acceptanceDialogue(type, previous, true, bond) == null,
                            "resumed halfway session must not replay acceptance", type, previous);
                    requireCanonical(leaveDialogue(type, previous, true, bond), "halfway leave", type, previous);
                    requireCanonical(leaveDialogue(type, previous, false, bond), "clean refusal", type, previous);
                    requireCanonical(resumeDialogue(type, bond), "return", type, previous);
                }
            }
        }
        // Only a latest refusal or abandonment may select the village "accept after refusal" line.
        requireScenario(VILLAGE_ACCEPT_AFTER_REFUSAL.equals(acceptanceDialogue(MaryLocationType.VILLAGE, MaryLocationOutcome.REFUSED, false, 1))
                        && VILLAGE_ACCEPT_AFTER_REFUSAL.equals(acceptanceDialogue(MaryLocationType.VILLAGE, MaryLocationOutcome.ABANDONED, false, 1)),
                "'You mean it?' must be exclusive to a latest refusal/abandonment", MaryLocationType.VILLAGE, MaryLocationOutcome.REFUSED);
        // A clean village refusal must pick its tone from the latest village outcome: change-mind
        // after a completion, leave-again after a refusal or abandonment.
        requireScenario(VILLAGE_CHANGE_MIND.equals(leaveDialogue(MaryLocationType.VILLAGE, MaryLocationOutcome.COMPLETED, false, 1))
                        && VILLAGE_LEAVE_AGAIN.equals(leaveDialogue(MaryLocationType.VILLAGE, MaryLocationOutcome.REFUSED, false, 1))
                        && VILLAGE_LEAVE_AGAIN.equals(leaveDialogue(MaryLocationType.VILLAGE, MaryLocationOutcome.ABANDONED, false, 1)),
                "village refusal tone must follow the latest village outcome", MaryLocationType.VILLAGE, MaryLocationOutcome.COMPLETED);
        // Tries 8 x 8 x 8 = 512 completion-count combinations, which reach every slot of the
        // repeat pool and prove each slot resolves in the catalog.
        for (int villages = 0; villages <= 7; villages++) {
            for (int mansions = 0; mansions <= 7; mansions++) {
                for (int outposts = 0; outposts <= 7; outposts++) {
                    requireCanonical(repeatCompletionDialogue(villages, mansions, outposts), "repeat completion", MaryLocationType.NONE, MaryLocationOutcome.UNKNOWN);
                }
            }
        }
    }

    public static void tick(ServerPlayer player, long gameTime) {
        // Migration runs first, so any legacy village data is already merged into the story state
        // read below.
        migrateLegacyVillage(player);
        BloodPathState state = BloodPathHandler.state(player);
        // Without the blood path or Mary's introduction, no story runs, and stale grace timers are
        // dropped so they cannot fire later.
        if (!BloodPathHandler.hasBloodPath(player) || !state.maryIntroduced()) {
            MISSING_LEDGER_SINCE.remove(player.getUUID());
            OUTSIDE_SESSION_SINCE.remove(player.getUUID());
            return;
        }
        // Runs on every tick, before the interval gate, so the ring particles animate smoothly and
        // the reveal lands on its exact due tick.
        tickConsecration(player, state, gameTime);
        if (gameTime % DISCOVERY_INTERVAL != 0L) return;
        // Re-reads the state because tickConsecration may have committed a newer one; reusing the
        // old value would overwrite the reveal.
        state = BloodPathHandler.state(player);
        MaryLocationStoryState before = state.memory().locations();
        // Clears a contradictory pending acceptance, then trims the pending queue. The result is
        // committed and synced only when it differs from what is stored.
        MaryLocationStoryState sanitized = repairContradictoryAcceptance(before).retainMostRecentPending(MAX_DIALOGUES_PER_LOCATION_SESSION);
        if (!sanitized.equals(before)) {
            state = state.withMemory(state.memory().withLocations(sanitized));
            commit(player, state);
            before = sanitized;
            BloodPathHandler.sync(player);
        }
        if (before.session().active()) {
            tickActiveSession(player, state, gameTime);
            return;
        }
        // No session is active, so no grace window can be running.
        MISSING_LEDGER_SINCE.remove(player.getUUID());
        OUTSIDE_SESSION_SINCE.remove(player.getUUID());
        if (!before.pendingDialogues().isEmpty()) {
            // Resend the pending head before discovering anything new.
            sendHead(player);
            return;
        }
        // A new location is looked for only when the pending queue has room for the session's
        // lines.
        if (!before.hasDialogueCapacity(SESSION_DIALOGUE_RESERVE)) return;
        LocatedLocation located = detectLocation(player.level(), player.blockPosition());
        if (located != null) beginOrResume(player, state, located, gameTime);
    }

    /** Drops a pending acceptance-after-refusal line while a village session follows a completed one. */
    private static MaryLocationStoryState repairContradictoryAcceptance(MaryLocationStoryState stories) {
        // Applies only to an active village session whose latest stored village outcome is
        // COMPLETED.
        MaryLocationSession session = stories.session();
        if (!session.active() || session.identity().type() != MaryLocationType.VILLAGE) return stories;
        MaryLocationHistory history = stories.latest(MaryLocationType.VILLAGE);
        return history != null && history.outcome() == MaryLocationOutcome.COMPLETED
                ? stories.withoutPending(VILLAGE_ACCEPT_AFTER_REFUSAL)
                : stories;
    }

    public static void onKill(ServerPlayer player, LivingEntity victim) {
        BloodPathState state = BloodPathHandler.state(player);
        MaryLocationStoryState stories = state.memory().locations();
        MaryLocationSession session = stories.session();
        // Kills count only for an active session, a matching target and the session's own
        // dimension, and only once the blood path and Mary's introduction are in place.
        if (!BloodPathHandler.hasBloodPath(player) || !state.maryIntroduced() || !session.active()
                || !isSessionTarget(session, victim) || !sameDimension(player, session)) return;

        // The acceptance line is chosen from the session and history before this kill is recorded,
        // so the first counted kill alone can trigger it.
        boolean firstAcceptance = !session.accepted();
        String acceptance = firstAcceptance ? acceptanceDialogue(state, session) : null;
        MaryLocationSession updated = session.recordKill(victim.getUUID());
        // When recordKill returns the same session instance, nothing is committed, queued or
        // synced.
        if (updated == session) return;
        session = updated;
        stories = stories.withSession(session);
        state = state.withMemory(state.memory().withLocations(stories));
        // The acceptance is queued in the same state that carries the new kill count, so both are
        // committed together.
        if (firstAcceptance && acceptance != null) state = queue(state, acceptance);
        commit(player, state);
        if (firstAcceptance && acceptance != null) sendHead(player);

        if (completionEarned(session)) {
            // complete is handed freshly read state, because the state just committed replaced the
            // local copy.
            complete(player, BloodPathHandler.state(player), player.level().getGameTime());
        } else {
            // complete syncs on its own, so only the other branch syncs here.
            BloodPathHandler.sync(player);
        }
    }

    /** Credits the killer's session for a tracked target and abandons the other sessions tracking it. */
    public static void onDefinitiveTargetDeath(LivingEntity victim) {
        // Only server levels keep sessions, so client-side deaths are ignored.
        if (!(victim.level() instanceof ServerLevel level)) return;
        // Only a player holding kill credit can be credited; any other killer leaves this null.
        ServerPlayer creditedOwner = victim.getKillCredit() instanceof ServerPlayer player ? player : null;
        // Snapshot the player list before any session changes.
        for (ServerPlayer candidate : java.util.List.copyOf(level.players())) {
            MaryLocationSession session = BloodPathHandler.state(candidate).memory().locations().session();
            // Only players whose active target ledger lists this UUID, in the same dimension, are
            // touched.
            if (!session.active() || !session.hasTargetLedger() || !session.tracksTarget(victim.getUUID())
                    || !sameDimension(candidate, session)) continue;
            if (candidate == creditedOwner) {
                // The credited player goes through the normal kill path, including its own guards
                // and any completion.
                onKill(candidate, victim);
            } else {
                // Any other player tracking the same target loses it, so their session ends as
                // abandoned without a bond change.
                abandonExternallyInvalidated(candidate, BloodPathHandler.state(candidate), level.getGameTime());
            }
        }
    }

    public static boolean beginVillage(ServerPlayer player, BlockPos center, int population) {
        migrateLegacyVillage(player);
        BloodPathState state = BloodPathHandler.state(player);
        // Returns false without changes when the blood path or introduction is missing, a session
        // is already active, or the pending queue lacks room.
        if (!BloodPathHandler.hasBloodPath(player) || !state.maryIntroduced() || state.memory().locations().session().active()
                || !state.memory().locations().hasDialogueCapacity(SESSION_DIALOGUE_RESERVE)) return false;
        int radius = VILLAGE_BOUNDS_RADIUS;
        MaryLocationIdentity identity = MaryLocationIdentity.of(MaryLocationType.VILLAGE, dimension(player.level()), center);
        // Any earlier history at this exact village identity, whatever its outcome, blocks
        // starting it through this entry point.
        if (state.memory().locations().latest(identity) != null) return false;
        // The box is the center plus or minus 68 horizontally and 48 vertically. For a center of
        // (100, 64, 200), that gives x 32..168, y 16..112 and z 132..268.
        LocatedLocation located = new LocatedLocation(identity,
                center.getX() - radius, center.getY() - VILLAGE_LEAVE_MARGIN, center.getZ() - radius,
                center.getX() + radius, center.getY() + VILLAGE_LEAVE_MARGIN, center.getZ() + radius,
                java.util.List.of(), Mth.clamp(population, 1, 128));
        // With no history at this identity, beginOrResume always opens a fresh session and queues
        // the ask line.
        beginOrResume(player, state, located, player.level().getGameTime());
        return true;
    }

    public static void completeActiveVillage(ServerPlayer player) {
        BloodPathState state = BloodPathHandler.state(player);
        MaryLocationSession session = state.memory().locations().session();
        // completionEarned also requires the session to be active and accepted, so an idle or
        // fresh village is left alone.
        if (session.identity().type() == MaryLocationType.VILLAGE && completionEarned(session)) {
            complete(player, state, player.level().getGameTime());
        }
    }

    public static void leaveActiveVillage(ServerPlayer player) {
        BloodPathState state = BloodPathHandler.state(player);
        // Only the session type is checked before delegating to leave.
        if (state.memory().locations().session().identity().type() == MaryLocationType.VILLAGE) {
            leave(player, state, player.level().getGameTime());
        }
    }

    public static boolean recordFirstBite(ServerPlayer player, LivingEntity target) {
        BloodPathState state = BloodPathHandler.state(player);
        MaryLocationStoryState stories = state.memory().locations();
        MaryLocationSession session = stories.session();
        // A first bite counts once per session, inside an active mansion session whose bounds,
        // widened by 4 blocks, contain the target, in the session's dimension.
        if (!state.maryIntroduced() || !session.active() || session.firstBite()
                || session.identity().type() != MaryLocationType.MANSION
                || !session.contains(target.blockPosition(), 4) || !sameDimension(player, session)) return false;

        MaryLocationSession updated = session.recordFirstBite();
        stories = stories.withSession(updated);
        // The first-bite line is queued together with the session flag and a memory marker, all
        // committed in one state.
        stories = stories.queue(MANSION_FIRST_BITE);
        state = state.withMemory(state.memory().withLocations(stories).remember("location.mansion.first_bite"));
        commit(player, state);
        sendHead(player);
        BloodPathHandler.sync(player);
        return true;
    }

    /** Removes the pending head once the client acknowledges that exact dialogue. */
    public static boolean acknowledgeDialogue(ServerPlayer player, String acceptedId) {
        // The acknowledged id is normalized through the catalog; an id the catalog cannot resolve
        // is rejected.
        String id = MaryDialogueCatalog.resolveId(acceptedId);
        if (id == null) return false;
        BloodPathState state = BloodPathHandler.state(player);
        MaryLocationStoryState current = state.memory().locations();
        // Only the current head may be acknowledged, so lines are consumed strictly in queue
        // order.
        if (current.pendingDialogues().isEmpty() || !current.pendingDialogues().getFirst().equals(id)) return false;
        commit(player, state.withMemory(state.memory().withLocations(current.acknowledge(id))));
        BloodPathHandler.sync(player);
        return true;
    }

    public static void replayPending(ServerPlayer player) {
        if (!BloodPathHandler.hasBloodPath(player)) return;
        migrateLegacyVillage(player);
        // Resends the head of the queue if there is one; nothing else is changed.
        sendHead(player);
    }

    public static void migrateLegacyVillage(ServerPlayer player) {
        BloodPathState state = BloodPathHandler.state(player);
        BloodVillageState legacy = state.village();
        // Skips when the legacy village state holds nothing, or when the migration marker is
        // already remembered, so the migration runs at most once.
        if ((!legacy.active() && legacy.visitedVillages().isEmpty() && legacy.pendingDialogues().isEmpty())
                || state.memory().remembers("migration.legacy_village_v2")) return;
        MaryLocationStoryState stories = state.memory().locations();
        java.util.ArrayList<MaryLocationHistory> history = new java.util.ArrayList<>(stories.history());
        MaryLocationSession session = stories.session();
        MaryLocationIdentity activeIdentity = legacy.active()
                ? MaryLocationIdentity.of(MaryLocationType.VILLAGE, legacy.dimension(), legacy.anchorPos())
                : MaryLocationIdentity.NONE;
        // Each legacy visited village becomes a LEGACY_VISITED history entry unless it is the
        // active one, or already appears in stored or newly built history.
        for (BloodVillageIdentity visited : legacy.visitedVillages()) {
            MaryLocationIdentity identity = MaryLocationIdentity.of(MaryLocationType.VILLAGE, visited.dimension(), visited.anchorPos());
            if ((!legacy.active() || !identity.matches(activeIdentity)) && stories.latest(identity) == null
                    && history.stream().noneMatch(entry -> entry.identity().matches(identity))) {
                history.add(new MaryLocationHistory(identity, MaryLocationOutcome.LEGACY_VISITED, 0, 0, false, false, false, 0L));
            }
        }
        // An active legacy village becomes an active session only when no new-style session
        // exists. It gets the 68/48 box around the legacy anchor, a goal of at least 1, no target
        // ledger, and accepted set when any legacy victims exist.
        if (legacy.active() && !session.active()) {
            BlockPos anchor = legacy.anchorPos();
            int radius = VILLAGE_BOUNDS_RADIUS;
            session = new MaryLocationSession(true, activeIdentity, anchor.getX() - radius, anchor.getY() - VILLAGE_LEAVE_MARGIN,
                    anchor.getZ() - radius, anchor.getX() + radius, anchor.getY() + VILLAGE_LEAVE_MARGIN, anchor.getZ() + radius,
                    Math.max(1, legacy.victimGoal()), java.util.List.of(), legacy.victims(), legacy.victims() > 0, false, false,
                    Math.max(0L, state.awakenedAt()));
        }

        // The rebuilt story keeps the existing pending queue and consecration; legacy pending
        // lines are appended after them.
        MaryLocationStoryState updatedStories = new MaryLocationStoryState(session, history, stories.pendingDialogues(), stories.consecration());
        for (String pending : legacy.pendingDialogues()) {
            // Legacy pending keys map to their new ids; any unknown key maps to null and is
            // dropped.
            String id = switch (pending) {
                case "village_ask" -> VILLAGE_ASK_FIRST;
                case "village_leave" -> VILLAGE_REFUSE_FIRST;
                case "village_finish" -> VILLAGE_FINISH_FIRST;
                default -> null;
            };
            if (id != null) updatedStories = updatedStories.queue(id);
        }
        BloodMemoryState memory = state.memory().withLocations(updatedStories).remember("migration.legacy_village_v2");
        // The legacy village is cleared and the marker is set in the same commit, so a second call
        // exits early.
        commit(player, state.withVillage(BloodVillageState.NONE).withMemory(memory));
        BloodPathHandler.sync(player);
    }

    /**
     * Checks run in order: dimension, time spent outside, loaded targets, missing-target grace,
     * and finally completion. The first that ends or credits the session stops the tick.
     */
    private static void tickActiveSession(ServerPlayer player, BloodPathState state, long gameTime) {
        MaryLocationSession session = state.memory().locations().session();
        // A dimension change ends the session at once, with no grace window.
        if (!sameDimension(player, session)) {
            OUTSIDE_SESSION_SINCE.remove(player.getUUID());
            leave(player, state, gameTime);
            return;
        }
        if (outsideSessionLongEnough(player, session, gameTime)) {
            leave(player, state, gameTime);
            return;
        }

        LedgerDecision ledger = reconcileLoadedTargets(player, session);
        // onKill already committed, and completed if earned, so continuing would act on a stale
        // session.
        if (ledger == LedgerDecision.CREDIT) return;
        if (ledger == LedgerDecision.ABANDON) {
            // The state is re-read so the abandonment is built on whatever the ledger step may
            // have committed.
            abandonExternallyInvalidated(player, BloodPathHandler.state(player), gameTime);
            return;
        }
        if (missingTargetGraceExpired(player, session, gameTime)) {
            // Every tracked target has been missing for the whole grace window.
            abandonExternallyInvalidated(player, BloodPathHandler.state(player), gameTime);
            return;
        }
        // Reached when the ledger gave no decision and targets are not all missing, such as a
        // session with no ledger whose kill count already reached its goal.
        if (completionEarned(session)) complete(player, state, gameTime);
    }

    /**
     * A loaded session target that is dead or removed credits the owner through the normal kill path
     * when the owner holds the kill credit; otherwise the visit is abandoned.
     */
    private static LedgerDecision reconcileLoadedTargets(ServerPlayer player, MaryLocationSession session) {
        // Sessions without a target ledger have nothing to reconcile.
        if (!session.hasTargetLedger()) return LedgerDecision.RETAIN;
        for (UUID targetId : session.targetIds()) {
            Entity candidate = player.level().getEntity(targetId);
            if (candidate == null) continue; // Unloaded, not removed: never fabricate credit.
            // A tracked UUID that now belongs to a non-living entity cannot be a valid target, so
            // the session is abandoned.
            if (!(candidate instanceof LivingEntity target)) return LedgerDecision.ABANDON;
            LedgerDecision decision = ledgerDecision(true, target.isAlive(), target.isRemoved(),
                    target.getKillCredit() == player);
            if (decision == LedgerDecision.CREDIT) {
                // The credit goes through onKill, which applies all its own checks and may
                // complete the session.
                onKill(player, target);
                return decision;
            }
            // The first loaded target that is dead or removed decides the result; later ones are
            // not examined this tick.
            if (decision == LedgerDecision.ABANDON) return decision;
        }
        return LedgerDecision.RETAIN;
    }

    /** True only after every tracked target is absent for a full, contiguous presence grace window. */
    private static boolean missingTargetGraceExpired(ServerPlayer player, MaryLocationSession session, long gameTime) {
        UUID playerId = player.getUUID();
        // The timer resets unless there is a non-empty ledger, the whole area is loaded, no
        // tracked target is alive and loaded, and no matching entity at all remains in the area.
        if (!session.hasTargetLedger() || session.targetIds().isEmpty()
                || !boundsFullyLoaded(player.level(), session)
                || hasTrackedLoadedAliveTarget(player.level(), session)
                || countRemainingTargets(player.level(), session) > 0) {
            MISSING_LEDGER_SINCE.remove(playerId);
            return false;
        }
        Long since = MISSING_LEDGER_SINCE.get(playerId);
        // A missing entry, or a game time earlier than the stored one, restarts the window from
        // now.
        if (since == null || gameTime < since) {
            MISSING_LEDGER_SINCE.put(playerId, gameTime);
            return false;
        }
        // With the timer started at 1000, the 40-tick checks at 1040 to 1120 return false, and the
        // check at 1160 returns true.
        return gameTime - since >= MISSING_TARGET_GRACE_TICKS;
    }

    /** Whether every chunk under the session bounds is loaded. */
    private static boolean boundsFullyLoaded(ServerLevel level, MaryLocationSession session) {
        // Only x and z bounds are checked, as chunk loading is columnar.
        return level.hasChunksAt(session.minX(), session.minZ(), session.maxX(), session.maxZ());
    }

    private static boolean hasTrackedLoadedAliveTarget(ServerLevel level, MaryLocationSession session) {
        for (UUID targetId : session.targetIds()) {
            Entity candidate = level.getEntity(targetId);
            // A tracked target counts as present only when it is loaded, living, alive and not
            // removed.
            if (candidate instanceof LivingEntity alive && alive.isAlive() && !alive.isRemoved()) {
                return true;
            }
        }
        return false;
    }

    /** Pure decision for a tracked UUID; unloaded entities deliberately produce no positive proof. */
    static LedgerDecision ledgerDecision(boolean targetLoaded, boolean targetAlive, boolean targetRemoved, boolean creditedToPlayer) {
        // Unloaded or still-alive targets keep the ledger. A loaded target that is dead or removed
        // gives CREDIT when it was credited to this player, otherwise ABANDON. For example, a
        // removed target with another killer gives ABANDON.
        if (!targetLoaded || targetAlive && !targetRemoved) return LedgerDecision.RETAIN;
        return creditedToPlayer ? LedgerDecision.CREDIT : LedgerDecision.ABANDON;
    }

    enum LedgerDecision { RETAIN, CREDIT, ABANDON }

    private static void beginOrResume(ServerPlayer player, BloodPathState state, LocatedLocation located, long gameTime) {
        // Any old grace timers are dropped so a new or resumed session starts with fresh windows.
        MISSING_LEDGER_SINCE.remove(player.getUUID());
        OUTSIDE_SESSION_SINCE.remove(player.getUUID());
        MaryLocationStoryState stories = state.memory().locations();
        // The history lookup uses the exact identity, meaning type, dimension and anchor, not just
        // the type.
        MaryLocationHistory previous = stories.latest(located.identity());
        if (previous != null) {
            // Only an abandoned visit can be resumed.
            if (previous.outcome() != MaryLocationOutcome.ABANDONED) return;
            // A resumed visit keeps its earlier kills and first-bite flag. The goal is the earlier
            // kills plus the targets found now. For example, 3 killed and 4 now found gives 7.
            int initialTargets = previous.kills() + located.targetCount();
            // The resumed session is already accepted and marked returned, so no acceptance line
            // is replayed on its next kill.
            MaryLocationSession resumed = located.session(initialTargets, previous.kills(), true, true,
                    previous.firstBite(), gameTime);
            // The resume line ignores history; villages have no return line and use the bond-based
            // acceptance fallback.
            String dialogue = resumeDialogue(located.identity().type(), updatedBond(state));
            stories = stories.withSession(resumed).queue(dialogue);
            BloodPathState updated = state.withMemory(state.memory().withLocations(stories)
                    .remember("location." + located.identity().type().id() + ".returned"));
            commit(player, updated);
            sendHead(player);
            BloodPathHandler.sync(player);
            return;
        }

        // A fresh session is not accepted and needs at least one kill, even when no targets were
        // found.
        MaryLocationSession session = located.session(Math.max(1, located.targetCount()), 0, false, false, false, gameTime);
        // The ask line depends on the latest outcome of this location type anywhere, not only at
        // this identity.
        String dialogue = askDialogue(stories, located.identity().type());
        stories = stories.withSession(session).queue(dialogue);
        BloodPathState updated = state.withMemory(state.memory().withLocations(stories)
                .remember("location." + located.identity().type().id() + ".discovered"));
        commit(player, updated);
        sendHead(player);
        BloodPathHandler.sync(player);
    }

    private static void leave(ServerPlayer player, BloodPathState state, long gameTime) {
        MISSING_LEDGER_SINCE.remove(player.getUUID());
        OUTSIDE_SESSION_SINCE.remove(player.getUUID());
        MaryLocationStoryState stories = state.memory().locations();
        MaryLocationSession session = stories.session();
        // Any kill or prior acceptance turns leaving into abandonment; otherwise it is a clean
        // refusal.
        boolean abandonment = session.kills() > 0 || session.accepted();
        MaryLocationOutcome outcome = abandonment ? MaryLocationOutcome.ABANDONED : MaryLocationOutcome.REFUSED;
        // The line is chosen before resolve adds this visit to history, so it reflects the earlier
        // outcome of this type.
        String dialogue = leaveDialogue(state, session, abandonment);

        stories = stories.resolve(outcome, gameTime).queue(dialogue);
        BloodMemoryState updatedMemory = state.memory().withLocations(stories);
        updatedMemory = switch (session.identity().type()) {
            case VILLAGE -> updatedMemory.refuseVillage(abandonment);
            case MANSION -> updatedMemory.refuseMansion(abandonment);
            case OUTPOST -> updatedMemory.refuseOutpost(abandonment);
            default -> updatedMemory;
        };
        // The bond drops by 8 for abandoning and by 5 for refusing.
        BloodPathState updated = state.adjustBond(abandonment ? -8 : -5).withMemory(updatedMemory);
        commit(player, updated);
        sendHead(player);
        BloodPathHandler.sync(player);
    }

    /**
     * An externally invalidated session ends as abandoned with a fallback leave line.
     * Unlike a manual leave, the bond is left unchanged.
     */
    private static void abandonExternallyInvalidated(ServerPlayer player, BloodPathState expected, long gameTime) {
        MISSING_LEDGER_SINCE.remove(player.getUUID());
        OUTSIDE_SESSION_SINCE.remove(player.getUUID());
        MaryLocationStoryState stories = expected.memory().locations();
        MaryLocationSession session = stories.session();
        // Another caller may already have ended the session, so an inactive one is left untouched.
        if (!session.active()) return;

        // Always the bond-based fallback leave line, never a type-specific one.
        String dialogue = leaveFallback(updatedBond(expected));
        stories = stories.resolve(MaryLocationOutcome.ABANDONED, gameTime).queue(dialogue);
        BloodMemoryState memory = expected.memory().withLocations(stories);
        memory = switch (session.identity().type()) {
            case VILLAGE -> memory.refuseVillage(true);
            case MANSION -> memory.refuseMansion(true);
            case OUTPOST -> memory.refuseOutpost(true);
            default -> memory;
        };
        BloodPathState updated = expected.withMemory(memory);
        commit(player, updated);
        sendHead(player);
        BloodPathHandler.sync(player);
    }

    private static void complete(ServerPlayer player, BloodPathState state, long gameTime) {
        MISSING_LEDGER_SINCE.remove(player.getUUID());
        OUTSIDE_SESSION_SINCE.remove(player.getUUID());
        MaryLocationStoryState stories = state.memory().locations();
        MaryLocationSession session = stories.session();
        // Guards repeated calls: once resolved, the session no longer satisfies completionEarned.
        if (!completionEarned(session)) return;
        MaryLocationType type = session.identity().type();
        // The count is read before this completion is recorded, so 0 here means this is the first
        // completion of the type.
        boolean firstCompletion = completedCount(state.memory(), type) == 0;
        String dialogue = switch (type) {
            // Repeat lines use the counts from before the increment. For 2 villages, 1 mansion and
            // 0 outposts, the repeat sum is 1, which selects FINISH_REPEAT_02.
            case VILLAGE -> firstCompletion ? VILLAGE_FINISH_FIRST : repeatCompletionDialogue(state.memory());
            case MANSION -> firstCompletion ? MANSION_FINISH : repeatCompletionDialogue(state.memory());
            case OUTPOST -> firstCompletion ? OUTPOST_FINISH_FIRST : repeatCompletionDialogue(state.memory());
            default -> acceptanceFallback(updatedBond(state));
        };

        stories = stories.resolve(MaryLocationOutcome.COMPLETED, gameTime).queue(dialogue);
        BloodMemoryState updatedMemory = state.memory().withLocations(stories);
        updatedMemory = switch (type) {
            case VILLAGE -> updatedMemory.completeVillage();
            case MANSION -> updatedMemory.completeMansion();
            case OUTPOST -> updatedMemory.completeOutpost();
            default -> updatedMemory;
        };
        // Bond rises by 6 only on the first completion of a type.
        int bond = firstCompletion ? 6 : 0;
        // Villages pass 30 and the other types 24 as feed's first amount; the third argument is 16
        // for mansions and 12 otherwise.
        BloodPathState updated = state.feed(type == MaryLocationType.VILLAGE ? 30 : 24, bond,
                        type == MaryLocationType.MANSION ? 16 : 12, gameTime)
                .withMemory(updatedMemory);
        // The first village completion makes the "heart.heartsight" progression ready.
        if (type == MaryLocationType.VILLAGE && firstCompletion) {
            updated = updated.withProgression(updated.progression().makeReady("heart.heartsight"));
        }
        if (type == MaryLocationType.OUTPOST && firstCompletion) {
            // The first outpost completion starts a consecration anchored on the outpost, with its
            // reveal due 200 ticks later, and makes "crimson.red_thread" ready.
            MaryConsecrationState consecration = new MaryConsecrationState(true, session.identity(), gameTime,
                    gameTime + CONSECRATION_REVEAL_DELAY, false);
            MaryLocationStoryState outpostMemory = updated.memory().locations().withConsecration(consecration);
            updated = updated.withMemory(updated.memory().withLocations(outpostMemory).remember("location.outpost.consecrated"))
                    .withProgression(updated.progression().makeReady("crimson.red_thread"));
        }
        commit(player, updated);
        sendHead(player);
        // The burst plays after the commit and only for the first outpost completion.
        if (type == MaryLocationType.OUTPOST && firstCompletion) beginVisibleConsecration(player, session);
        BloodPathHandler.sync(player);
    }

    /**
     * An accepted session is complete once it has killed at least its initial target count
     * and, when it tracks targets, none of them are left.
     */
    private static boolean completionEarned(MaryLocationSession session) {
        // Because initialTargets must be above zero, the goal equals initialTargets. For example,
        // a goal of 5 with 5 kills and an empty ledger completes, but 5 kills with one tracked
        // UUID left does not.
        int goal = Math.max(1, session.initialTargets());
        return session.active() && session.accepted() && session.initialTargets() > 0
                && session.kills() >= goal && (!session.hasTargetLedger() || session.targetIds().isEmpty());
    }

    private static void tickConsecration(ServerPlayer player, BloodPathState state, long gameTime) {
        MaryConsecrationState consecration = state.memory().locations().consecration();
        // Nothing happens without an active consecration, or once its reveal has been sent.
        if (!consecration.active() || consecration.revealSent()) return;
        // Ring particles are sent every 5 ticks, and only to the player, only while they are in
        // the consecration's dimension.
        if (sameDimension(player, consecration.identity()) && gameTime % 5L == 0L) {
            BlockPos anchor = consecration.identity().anchorPos();
            // Progress runs from 0 to 1 over the reveal delay, and the radius grows from 2 to 18.
            // At 100 ticks in, the phase is 0.5 and the radius is 10.
            double phase = Mth.clamp((gameTime - consecration.startedAt()) / (double) CONSECRATION_REVEAL_DELAY, 0.0D, 1.0D);
            double radius = 2.0D + phase * 16.0D;
            // Eight points, 45 degrees apart, rotate 0.035 radians per tick and alternate between
            // the two colours.
            for (int i = 0; i < 8; i++) {
                double angle = i * (Math.PI / 4.0D) + gameTime * 0.035D;
                double x = anchor.getX() + 0.5D + Math.cos(angle) * radius;
                double z = anchor.getZ() + 0.5D + Math.sin(angle) * radius;
                player.level().sendParticles(player, i % 2 == 0 ? CRIMSON : VEIN_PURPLE, false, false,
                        x, player.getY() + 0.12D, z, 1, 0.08D, 0.04D, 0.08D, 0.001D);
            }
        }
        // The reveal is checked in any dimension, so it is queued when due even away from the
        // outpost.
        if (gameTime < consecration.revealDueAt()) return;

        // Marking the consecration revealed is what makes the check at the top stop all later
        // work.
        MaryLocationStoryState stories = state.memory().locations()
                .withConsecration(consecration.revealed()).queue(OUTPOST_KINGDOM_REVEAL);
        BloodPathState updated = state.withMemory(state.memory().withLocations(stories)
                .remember("location.outpost.first_kingdom_reveal"));
        commit(player, updated);
        sendHead(player);
        BloodPathHandler.sync(player);
    }

    /** Plays the consecration burst at the outpost anchor and tells the player. */
    private static void beginVisibleConsecration(ServerPlayer player, MaryLocationSession session) {
        net.minecraft.server.level.ServerLevel level = player.level();
        BlockPos anchor = session.identity().anchorPos();
        // Both bursts sit at the anchor's x and z but at the player's height, not the anchor's.
        level.sendParticles(CRIMSON, anchor.getX() + 0.5D, player.getY() + 0.2D, anchor.getZ() + 0.5D,
                80, 2.5D, 0.35D, 2.5D, 0.035D);
        level.sendParticles(VEIN_PURPLE, anchor.getX() + 0.5D, player.getY() + 0.4D, anchor.getZ() + 0.5D,
                54, 1.8D, 0.65D, 1.8D, 0.025D);
        // A null player in playSound lets everyone nearby hear the heartbeat.
        level.playSound(null, anchor, SoundEvents.WARDEN_HEARTBEAT, net.minecraft.sounds.SoundSource.AMBIENT, 1.15F, 0.58F);
        // The true flag shows the text on the action bar rather than in chat.
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal("The Red Thread is spreading...")
                .withStyle(net.minecraft.ChatFormatting.DARK_RED), true);
    }

    private static String acceptanceDialogue(BloodPathState state, MaryLocationSession session) {
        MaryLocationType type = session.identity().type();
        MaryLocationHistory previous = state.memory().locations().latest(type);
        // The bond is clamped to 0..2 before it picks a fallback line.
        return acceptanceDialogue(type, outcome(previous), session.returned(), updatedBond(state));
    }

    /** Acceptance line for the first kill; none for a resumed session or after a completed visit. */
    private static String acceptanceDialogue(MaryLocationType type, MaryLocationOutcome previous,
                                             boolean returned, int bond) {
        // Resumed sessions and visits after a completion return null, and onKill then queues
        // nothing.
        if (returned || previous == MaryLocationOutcome.COMPLETED) return null;
        boolean afterRefusal = previous == MaryLocationOutcome.REFUSED
                || previous == MaryLocationOutcome.ABANDONED;
        // Villages after a refusal or abandonment get their own line, outposts always get
        // OUTPOST_ACCEPT, and mansions and other types get the bond-based fallback.
        return switch (type) {
            case VILLAGE -> afterRefusal ? VILLAGE_ACCEPT_AFTER_REFUSAL : acceptanceFallback(bond);
            case MANSION -> acceptanceFallback(bond);
            case OUTPOST -> OUTPOST_ACCEPT;
            default -> acceptanceFallback(bond);
        };
    }

    private static String askDialogue(MaryLocationStoryState stories, MaryLocationType type) {
        MaryLocationHistory previous = stories.latest(type);
        return askDialogue(type, outcome(previous));
    }

    private static String askDialogue(MaryLocationType type, MaryLocationOutcome previous) {
        // UNKNOWN and LEGACY_VISITED count as neither case, so they produce the first-time ask
        // line.
        boolean afterMassacre = previous == MaryLocationOutcome.COMPLETED;
        boolean afterRefusal = previous == MaryLocationOutcome.REFUSED || previous == MaryLocationOutcome.ABANDONED;
        if (!afterMassacre && !afterRefusal) {
            return switch (type) {
                case VILLAGE -> VILLAGE_ASK_FIRST;
                case MANSION -> MANSION_ASK_FIRST;
                case OUTPOST -> OUTPOST_ASK_FIRST;
                default -> VILLAGE_ASK_FIRST;
            };
        }
        return switch (type) {
            case VILLAGE -> afterMassacre ? VILLAGE_ASK_AFTER_MASSACRE : VILLAGE_ASK_AFTER_REFUSAL;
            case MANSION -> afterMassacre ? MANSION_ASK_AFTER_MASSACRE : MANSION_ASK_AFTER_REFUSAL;
            case OUTPOST -> afterMassacre ? OUTPOST_ASK_AFTER_MASSACRE : OUTPOST_ASK_AFTER_REFUSAL;
            default -> VILLAGE_ASK_FIRST;
        };
    }

    private static String leaveDialogue(BloodPathState state, MaryLocationSession session, boolean abandoned) {
        MaryLocationType type = session.identity().type();
        MaryLocationStoryState stories = state.memory().locations();
        return leaveDialogue(type, outcome(stories.latest(type)), abandoned, updatedBond(state));
    }

    /** Halfway-leave lines first; otherwise the refusal tone follows the latest outcome of that type. */
    private static String leaveDialogue(MaryLocationType type, MaryLocationOutcome previous,
                                        boolean abandoned, int bond) {
        // Abandonment always takes the halfway-leave line of the type, regardless of the earlier
        // outcome.
        if (abandoned) {
            return switch (type) {
                case VILLAGE -> VILLAGE_HALFWAY_LEAVE;
                case MANSION -> MANSION_HALFWAY_LEAVE;
                case OUTPOST -> OUTPOST_HALFWAY_LEAVE;
                default -> leaveFallback(bond);
            };
        }
        // Mansions and outposts after a completion are not repeated, so they still get their
        // refuse-first line.
        boolean repeated = previous == MaryLocationOutcome.REFUSED || previous == MaryLocationOutcome.ABANDONED;
        return switch (type) {
            case VILLAGE -> previous == MaryLocationOutcome.COMPLETED ? VILLAGE_CHANGE_MIND
                    : repeated ? VILLAGE_LEAVE_AGAIN : VILLAGE_REFUSE_FIRST;
            case MANSION -> repeated ? leaveFallback(bond) : MANSION_REFUSE_FIRST;
            case OUTPOST -> repeated ? leaveFallback(bond) : OUTPOST_REFUSE_FIRST;
            default -> leaveFallback(bond);
        };
    }

    private static String resumeDialogue(MaryLocationType type, int bond) {
        // Only mansions and outposts have dedicated return lines.
        return switch (type) {
            case VILLAGE -> acceptanceFallback(bond);
            case MANSION -> MANSION_RETURN;
            case OUTPOST -> OUTPOST_RETURN;
            default -> acceptanceFallback(bond);
        };
    }

    private static MaryLocationOutcome outcome(MaryLocationHistory history) {
        // A missing history is treated as UNKNOWN, which every selector handles as a first visit.
        return history == null ? MaryLocationOutcome.UNKNOWN : history.outcome();
    }

    private static void requireCanonical(String dialogue, String choice, MaryLocationType type, MaryLocationOutcome previous) {
        // A null id or one the catalog cannot resolve fails validation.
        requireScenario(dialogue != null && MaryDialogueCatalog.resolveId(dialogue) != null,
                choice + " selected a missing/silent dialogue", type, previous);
    }

    private static void requireScenario(boolean condition, String message, MaryLocationType type, MaryLocationOutcome previous) {
        if (!condition) {
            // The message names the type and earlier outcome so a failing combination can be
            // traced.
            throw new IllegalStateException("Invalid Mary location scenario [" + type.id() + ", previous=" + previous.id() + "]: " + message);
        }
    }

    private static int completedCount(BloodMemoryState memory, MaryLocationType type) {
        // Types other than the three locations report zero completions.
        return switch (type) {
            case VILLAGE -> memory.villagesCompleted();
            case MANSION -> memory.mansionsCompleted();
            case OUTPOST -> memory.outpostsCompleted();
            default -> 0;
        };
    }

    /** Cycles the repeat pool by the number of completions beyond each type's first. */
    static String repeatCompletionDialogue(BloodMemoryState memory) {
        return repeatCompletionDialogue(memory.villagesCompleted(), memory.mansionsCompleted(), memory.outpostsCompleted());
    }

    static String repeatCompletionDialogue(int villages, int mansions, int outposts) {
        // Counts completions after the first of each type, then wraps over the pool of 4. For (3,
        // 2, 4), the sum is 2 + 1 + 3 = 6, and 6 mod 4 = 2 selects FINISH_REPEAT_03.
        int repeat = Math.max(0, villages - 1) + Math.max(0, mansions - 1) + Math.max(0, outposts - 1);
        return FINISH_REPEAT_POOL.get(Math.floorMod(repeat, FINISH_REPEAT_POOL.size()));
    }

    static String acceptanceFallback(int bond) {
        // A bond of 5 clamps to index 2; a negative bond clamps to index 0.
        return ACCEPT_FALLBACKS.get(Mth.clamp(bond, 0, ACCEPT_FALLBACKS.size() - 1));
    }

    static String leaveFallback(int bond) {
        return LEAVE_FALLBACKS.get(Mth.clamp(bond, 0, LEAVE_FALLBACKS.size() - 1));
    }

    private static int updatedBond(BloodPathState state) {
        // Clamps to 0..2 so the bond can index the three-entry fallback lists.
        return Mth.clamp(state.bondLevel(), 0, 2);
    }

    private static LocatedLocation detectLocation(ServerLevel level, BlockPos center) {
        // Mansions take priority over outposts, and outposts over villages, when several are near.
        LocatedLocation mansion = detectGenerated(level, center, MaryLocationType.MANSION, MANSIONS);
        if (mansion != null) return mansion;
        LocatedLocation outpost = detectGenerated(level, center, MaryLocationType.OUTPOST, OUTPOSTS);
        if (outpost != null) return outpost;
        return detectVillage(level, center);
    }

    private static LocatedLocation detectGenerated(ServerLevel level, BlockPos center,
                                                   MaryLocationType type, TagKey<Structure> tag) {
        StructureStart start = findNearbyStructurePiece(level, center, tag);
        // A missing or invalid structure start means nothing was found.
        if (start == null || !start.isValid()) return null;
        BoundingBox box = start.getBoundingBox();
        BlockPos anchor = box.getCenter();
        MaryLocationIdentity identity = MaryLocationIdentity.of(type, dimension(level), anchor);
        // BoundingBox maxima are inclusive block coordinates, so 1 is added to cover the last
        // block.
        AABB bounds = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1D, box.maxY() + 1D, box.maxZ() + 1D);
        java.util.List<UUID> targets = targetIds(level, type, bounds);
        // A structure with no living illagers left starts no session.
        if (targets.isEmpty()) return null;
        return new LocatedLocation(identity, box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(),
                targets, targets.size());
    }

    /** Looks for a piece of a tagged structure at the position and at 16-block offsets around it. */
    private static StructureStart findNearbyStructurePiece(ServerLevel level, BlockPos center,
                                                           TagKey<Structure> tag) {
        // Probes a 3 x 3 grid of nine points spaced 16 blocks apart at the player's height,
        // returning the first valid start in x-then-z order.
        for (int x : new int[]{-16, 0, 16}) {
            for (int z : new int[]{-16, 0, 16}) {
                StructureStart start = level.structureManager().getStructureWithPieceAt(center.offset(x, 0, z), tag);
                if (start != null && start.isValid()) return start;
            }
        }
        return null;
    }

    private static LocatedLocation detectVillage(ServerLevel level, BlockPos center) {
        // Gives up unless the level reports the position as close to a village at distance 3,
        // before any POI query is made.
        if (!level.isCloseToVillage(center, 3)) return null;
        // Only occupied village POIs within the radius are taken, as immutable positions.
        java.util.List<BlockPos> poi = level.getPoiManager().getInRange(
                holder -> holder.is(PoiTypeTags.VILLAGE), center, VILLAGE_POI_RADIUS, PoiManager.Occupancy.IS_OCCUPIED)
                .map(PoiRecord::getPos).map(BlockPos::immutable).toList();
        if (poi.isEmpty()) return null;
        java.util.List<BlockPos> cluster = villagePoiCluster(poi, center);
        long x = 0L;
        long y = 0L;
        long z = 0L;
        int minPoiX = Integer.MAX_VALUE;
        int minPoiY = Integer.MAX_VALUE;
        int minPoiZ = Integer.MAX_VALUE;
        int maxPoiX = Integer.MIN_VALUE;
        int maxPoiY = Integer.MIN_VALUE;
        int maxPoiZ = Integer.MIN_VALUE;
        for (BlockPos pos : cluster) {
            x += pos.getX();
            y += pos.getY();
            z += pos.getZ();
            minPoiX = Math.min(minPoiX, pos.getX());
            minPoiY = Math.min(minPoiY, pos.getY());
            minPoiZ = Math.min(minPoiZ, pos.getZ());
            maxPoiX = Math.max(maxPoiX, pos.getX());
            maxPoiY = Math.max(maxPoiY, pos.getY());
            maxPoiZ = Math.max(maxPoiZ, pos.getZ());
        }
        // The anchor is the cluster mean rounded half up on each axis. Cluster x values 10 and 13
        // average 11.5, which becomes 12.
        BlockPos anchor = new BlockPos(Mth.floor(x / (double) cluster.size() + 0.5D),
                Mth.floor(y / (double) cluster.size() + 0.5D), Mth.floor(z / (double) cluster.size() + 0.5D));
        // The target box pads the cluster's extent by 28 blocks horizontally and 32 vertically.
        int minX = minPoiX - VILLAGE_TARGET_MARGIN;
        int minY = minPoiY - 32;
        int minZ = minPoiZ - VILLAGE_TARGET_MARGIN;
        int maxX = maxPoiX + VILLAGE_TARGET_MARGIN;
        int maxY = maxPoiY + 32;
        int maxZ = maxPoiZ + VILLAGE_TARGET_MARGIN;
        AABB villageBox = new AABB(minX, minY, minZ, maxX + 1D, maxY + 1D, maxZ + 1D);
        // Only living adult villagers are counted or tracked.
        java.util.List<Villager> villagers = level.getEntities(EntityTypeTest.forClass(Villager.class), villageBox,
                villager -> villager.isAlive() && !villager.isBaby());
        int population = villagers.size();
        // Fewer than 3 adult villagers is not treated as a village.
        if (population < 3) return null;
        MaryLocationIdentity identity = MaryLocationIdentity.of(MaryLocationType.VILLAGE, dimension(level), anchor);
        // The villagers found become the target ledger, and their count becomes the goal.
        return new LocatedLocation(identity, minX, minY, minZ, maxX, maxY, maxZ,
                villagers.stream().map(Entity::getUUID).toList(), population);
    }

    /**
     * Seeds from the POI horizontally nearest the center, then admits only POIs reachable
     * through steps of at most 32 blocks horizontally.
     */
    static java.util.List<BlockPos> villagePoiCluster(java.util.List<BlockPos> candidates, BlockPos center) {
        if (candidates.isEmpty()) return java.util.List.of();
        BlockPos seed = candidates.getFirst();
        long bestDistance = horizontalDistanceSquared(seed, center);
        for (int index = 1; index < candidates.size(); index++) {
            BlockPos candidate = candidates.get(index);
            long distance = horizontalDistanceSquared(candidate, center);
            // Ties in distance go to the smaller packed position, so the seed does not depend on
            // candidate order.
            if (distance < bestDistance || distance == bestDistance && candidate.asLong() < seed.asLong()) {
                seed = candidate;
                bestDistance = distance;
            }
        }
        java.util.ArrayList<BlockPos> unassigned = new java.util.ArrayList<>(candidates);
        // remove takes out the first equal position, so a duplicated position would join the
        // cluster later at distance 0.
        unassigned.remove(seed);
        java.util.ArrayList<BlockPos> cluster = new java.util.ArrayList<>();
        cluster.add(seed);
        // Steps are compared as squared distances, which avoids square roots: 32 squared is 1024.
        long link = (long) VILLAGE_POI_LINK_RADIUS * VILLAGE_POI_LINK_RADIUS;
        // Breadth-first growth: the cursor walks the cluster as it grows, and each member pulls in
        // all unassigned POIs within the link. With a seed at x 0 and POIs at 30, 60 and 100, 30
        // and 60 join, while 100 is 40 from 60 and stays out.
        for (int cursor = 0; cursor < cluster.size(); cursor++) {
            BlockPos current = cluster.get(cursor);
            // Iterating backwards lets removal by index skip no candidates.
            for (int index = unassigned.size() - 1; index >= 0; index--) {
                BlockPos candidate = unassigned.get(index);
                if (horizontalDistanceSquared(current, candidate) <= link) {
                    cluster.add(candidate);
                    unassigned.remove(index);
                }
            }
        }
        return java.util.List.copyOf(cluster);
    }

    private static long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        // Widening to long before subtracting keeps extreme coordinates from overflowing int.
        long dx = first.getX() - (long) second.getX();
        long dz = first.getZ() - (long) second.getZ();
        return dx * dx + dz * dz;
    }

    private static int countRemainingTargets(ServerLevel level, MaryLocationSession session) {
        // Counts every matching entity in the area, not only tracked ones. Structures get 4 extra
        // blocks; villages use their box as it is.
        AABB area = bounds(session).inflate(session.identity().type() == MaryLocationType.VILLAGE ? 0.0D : 4.0D);
        if (session.identity().type() == MaryLocationType.VILLAGE) {
            return level.getEntities(EntityTypeTest.forClass(Villager.class), area,
                    villager -> villager.isAlive() && !villager.isBaby()).size();
        }
        // Mansions and outposts count any living illager.
        return level.getEntities(EntityTypeTest.forClass(AbstractIllager.class), area, LivingEntity::isAlive).size();
    }

    private static java.util.List<UUID> targetIds(ServerLevel level, MaryLocationType type, AABB area) {
        java.util.ArrayList<UUID> ids = new java.util.ArrayList<>();
        if (type == MaryLocationType.VILLAGE) {
            for (Villager entity : level.getEntities(EntityTypeTest.forClass(Villager.class), area,
                    villager -> villager.isAlive() && !villager.isBaby())) {
                ids.add(entity.getUUID());
            }
        } else {
            for (AbstractIllager entity : level.getEntities(EntityTypeTest.forClass(AbstractIllager.class),
                    area, LivingEntity::isAlive)) {
                ids.add(entity.getUUID());
            }
        }
        return java.util.List.copyOf(ids);
    }

    private static boolean isSessionTarget(MaryLocationSession session, LivingEntity entity) {
        boolean sameType = switch (session.identity().type()) {
            case VILLAGE -> entity instanceof Villager villager && !villager.isBaby();
            case MANSION, OUTPOST -> entity instanceof AbstractIllager;
            default -> false;
        };
        if (!sameType) return false;
        // With a ledger, membership is by UUID; without one, the entity must stand within 4 blocks
        // of the session bounds.
        return session.hasTargetLedger() ? session.tracksTarget(entity.getUUID()) : session.contains(entity.blockPosition(), 4);
    }

    private static AABB bounds(MaryLocationSession session) {
        // Session maxima are inclusive, so 1 is added to cover the last block.
        return new AABB(session.minX(), session.minY(), session.minZ(), session.maxX() + 1D, session.maxY() + 1D, session.maxZ() + 1D);
    }

    private static boolean outsideSessionLongEnough(ServerPlayer player, MaryLocationSession session, long gameTime) {
        BlockPos position = player.blockPosition();
        // Villages allow 48 blocks beyond their bounds; structures allow 32.
        int tolerance = session.identity().type() == MaryLocationType.VILLAGE ? VILLAGE_LEAVE_MARGIN : STRUCTURE_LEAVE_MARGIN;
        boolean inside = session.contains(position, tolerance);
        if (!inside && session.identity().type() == MaryLocationType.VILLAGE) {
            // Outside the village box, still count as inside near the anchor while close to a village.
            inside = horizontalDistanceSquared(position, session.identity().anchorPos()) <= (long) VILLAGE_ANCHOR_FALLBACK_RADIUS * VILLAGE_ANCHOR_FALLBACK_RADIUS
                    && player.level().isCloseToVillage(position, 3);
        }
        UUID playerId = player.getUUID();
        if (inside) {
            OUTSIDE_SESSION_SINCE.remove(playerId);
            return false;
        }
        Long since = OUTSIDE_SESSION_SINCE.get(playerId);
        // Being inside removes the timer; the first check outside, or one at an earlier game time,
        // starts it.
        if (since == null || gameTime < since) {
            OUTSIDE_SESSION_SINCE.put(playerId, gameTime);
            return false;
        }
        // With the timer started at 2000, leave fires at the check at 2160.
        return gameTime - since >= LOCATION_LEAVE_GRACE_TICKS;
    }

    private static boolean sameDimension(ServerPlayer player, MaryLocationSession session) {
        return sameDimension(player, session.identity());
    }

    private static boolean sameDimension(ServerPlayer player, MaryLocationIdentity identity) {
        // Dimensions are compared as identifier strings, the same form stored in identities.
        return identity.dimension().equals(dimension(player.level()));
    }

    private static String dimension(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    private static BloodPathState queue(BloodPathState state, String dialogueId) {
        MaryLocationStoryState stories = state.memory().locations().queue(dialogueId);
        return state.withMemory(state.memory().withLocations(stories));
    }

    private static void commit(ServerPlayer player, BloodPathState state) {
        // Writing the attachment is all this does; callers sync separately when the client needs
        // the change.
        player.setAttached(BloodPathAttachments.STATE, state);
    }

    private static boolean send(ServerPlayer player, String dialogueId, int bond) {
        // The result reports whether the delivery manager accepted the request; sendHead passes it
        // back.
        return MaryDialogueDeliveryManager.requestPersistentLocation(player, dialogueId, bond);
    }

    private static boolean sendHead(ServerPlayer player) {
        // The state is re-read here rather than passed in, and every caller in this class that
        // changes state commits before calling it.
        BloodPathState state = BloodPathHandler.state(player);
        java.util.List<String> pending = state.memory().locations().pendingDialogues();
        // Only the head is sent, with the unclamped bond level; later lines wait until
        // acknowledgeDialogue removes the head.
        return !pending.isEmpty() && send(player, pending.getFirst(), state.bondLevel());
    }

    /**
     * Bounds and targets found by detection or by beginVillage; session() turns them into an
     * active session that carries the same bounds and target UUIDs.
     */
    private record LocatedLocation(MaryLocationIdentity identity, int minX, int minY, int minZ,
                                   int maxX, int maxY, int maxZ, java.util.List<UUID> targetIds, int targetCount) {
        private MaryLocationSession session(int initialTargets, int kills, boolean accepted,
                                            boolean returned, boolean firstBite, long startedAt) {
            return new MaryLocationSession(true, identity, minX, minY, minZ, maxX, maxY, maxZ,
                    initialTargets, targetIds, kills, accepted, returned, firstBite, startedAt);
        }
    }
}
