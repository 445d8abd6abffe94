/*
 * Runs the whisper-cult progression on the server. Players ask a Veiled Witness for tasks, fill
 * them through offerings, kills or timed rituals, claim the rewards, and then run a timed final
 * rite that pays out once. Each player's state is a bond attached to the player, and every change
 * re-attaches the bond value that a bond method returns. Client actions arrive through
 * handleAction, server events feed afterDeath and tickServer, and sync sends the resulting state
 * back to the client. Rites in progress wait in a static map keyed by player UUID, and each tick
 * they are paid out, cancelled or left waiting.
 */
package net.lorvaren.compoundvmod.entity.witness;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.network.CultActionPayload;
import net.lorvaren.compoundvmod.network.CultStatePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;

import org.jspecify.annotations.Nullable;

public final class CultOfWhispers {
    /**
     * Squared so it compares directly with distanceToSqr; 10 × 10 = 100 lets a player act on a
     * Witness up to 10 blocks away.
     */
    private static final int INTERACTION_RANGE_SQR = 10 * 10;
    private static final int FINAL_WITNESS_COUNT = 3;
    /**
     * At twenty ticks per second, the final rite completes 80 ticks (about four seconds) after it
     * begins, provided its conditions hold on every tick in between.
     */
    private static final int FINAL_RITUAL_TICKS = 20 * 4;

    /**
     * Guards registerEvents so that repeated calls do not add the listeners a second time.
     */
    private static boolean eventsRegistered;
    /**
     * One running rite per player UUID, held only in memory and emptied when the server stops.
     */
    private static final Map<UUID, PendingFinalRitual> PENDING_FINAL_RITUALS = new HashMap<>();
    /**
     * Defaults to an empty stack, which beginFinalRitual treats as unbound and refuses, until
     * setVeinOfBloodReward supplies a real factory.
     */
    private static Supplier<ItemStack> veinOfBloodFactory = () -> ItemStack.EMPTY;
    /**
     * The no-op defaults let the hooks be called without null checks; the setters reject null to
     * keep that true.
     */
    private static Consumer<ServerPlayer> finalRitualHook = player -> {};
    private static Consumer<ServerPlayer> lateKneelHook = player -> {};

    private CultOfWhispers() {
    }

    /**
     * The join listener zeroes unfinished ritual-task progress, so a ritual cannot be resumed
     * across a reconnect. The stop listener drops the pending rites.
     */
    public static void registerEvents() {
        if (eventsRegistered) {
            return;
        }
        eventsRegistered = true;

        ServerLivingEntityEvents.AFTER_DEATH.register(CultOfWhispers::afterDeath);
        ServerTickEvents.END_SERVER_TICK.register(CultOfWhispers::tickServer);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                resetInterruptedRitualProgress(handler.getPlayer()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING_FINAL_RITUALS.clear());
    }

    public static void setVeinOfBloodReward(Supplier<ItemStack> factory) {
        veinOfBloodFactory = Objects.requireNonNull(factory, "factory");
    }

    public static void setFinalRitualHook(Consumer<ServerPlayer> hook) {
        finalRitualHook = Objects.requireNonNull(hook, "hook");
    }

    public static void setLateKneelHook(Consumer<ServerPlayer> hook) {
        lateKneelHook = Objects.requireNonNull(hook, "hook");
    }

    /**
     * Either condition is enough; while the module is disabled, nobody is recognized.
     */
    public static boolean isRecognized(ServerPlayer player) {
        if (!enabled()) {
            return false;
        }
        VeiledWitnessBond bond = bond(player);
        return bond.stage() == CultStage.CONSECRATED || bond.finalRitualClaimed();
    }

    /**
     * Entry point when a player engages a Witness. A recognized player gets the kneel and the
     * late-kneel hook even if the client cannot show the communion screen. A RuntimeException from
     * the hook is logged instead of aborting the sync.
     */
    public static void openCommunion(ServerPlayer player, VeiledWitnessEntity witness) {
        if (!enabled()) {
            player.sendSystemMessage(Component.translatable("compoundvmod.cult.disabled"), true);
            return;
        }
        if (!validWitnessInteraction(player, witness)) {
            return;
        }
        if (isRecognized(player)) {
            witness.beginRecognitionKneel(player);
            try {
                lateKneelHook.accept(player);
            } catch (RuntimeException exception) {
                CompoundvMod.LOGGER.error("Cult late-kneel hook failed for {}", player.getScoreboardName(), exception);
            }
        }
        // A client without the payload channel gets a notice instead of a silent no-op.
        if (!ServerPlayNetworking.canSend(player, CultStatePayload.TYPE)) {
            player.sendSystemMessage(Component.literal("The Whisper Communion is not registered on this client."), true);
            return;
        }
        sync(player, witness, "");
    }

    public static void handleAction(ServerPlayer player, CultActionPayload payload) {
        if (!enabled()) {
            return;
        }
        // The witness id comes from the client, so findWitness re-checks that the entity exists,
        // is alive, shares the player's level and is in range; otherwise the action is dropped
        // silently.
        VeiledWitnessEntity witness = findWitness(player, payload.witnessEntityId());
        if (witness == null) {
            return;
        }
        // 0 = request task, 1 = claim task, 2 = begin final ritual, 3 = resync
        switch (payload.action()) {
            case 0 -> requestTask(player, witness);
            case 1 -> claimTask(player, witness, payload.taskNonce());
            case 2 -> beginFinalRitual(player, witness);
            case 3 -> sync(player, witness, "");
            default -> {
            }
        }
    }

    /**
     * Only offering and devotion tasks count an offering, one point each. Once progress reaches
     * the requirement, further offerings are ignored; a task needing 3 stops at 3 / 3.
     */
    public static void recordOffering(ServerPlayer player, VeiledOffering offering) {
        if (!enabled()) {
            return;
        }
        VeiledWitnessBond bond = bond(player);
        CultTaskDefinition task = CultTaskDefinition.byId(bond.activeTaskId());
        if (task == null
                || (task.category() != CultTaskCategory.OFFERING && task.category() != CultTaskCategory.DEVOTION)
                || !task.matchesOffering(offering)
                || bond.taskProgress() >= task.required()) {
            return;
        }

        VeiledWitnessBond updated = bond.advanceTask(1, task.required());
        player.setAttached(VeiledWitnessAttachments.BOND, updated);
        notifyProgress(player, task, updated.taskProgress());
    }

    private static void requestTask(ServerPlayer player, VeiledWitnessEntity witness) {
        VeiledWitnessBond bond = bond(player);
        if (bond.finalRitualClaimed()) {
            sync(player, witness, "The covenant has already taken what it came for.");
            return;
        }
        // An active task id that no longer maps to a definition is cleared, so the player is not
        // stuck on a task that cannot be found.
        if (bond.hasActiveTask() && CultTaskDefinition.byId(bond.activeTaskId()) == null) {
            bond = bond.clearActiveTask();
            player.setAttached(VeiledWitnessAttachments.BOND, bond);
        }
        if (bond.hasActiveTask()) {
            sync(player, witness, "The first request is still feeding.");
            return;
        }
        // Tasks are handed out in order, indexed by the number the player has completed; null
        // means the path is used up.
        CultTaskDefinition task = CultTaskDefinition.forProgressionIndex(bond.completedTasks());
        if (task == null) {
            VeiledWitnessBond repaired = bond.reconcileCompletedPath();
            // Identity check: the bond is re-attached only when reconciliation returned a
            // different instance.
            if (repaired != bond) {
                bond = repaired;
                player.setAttached(VeiledWitnessAttachments.BOND, repaired);
            }
            sync(player, witness, bond.stage() == CultStage.CONSECRATED
                    ? "The last rite waits for a chorus of three beneath the night."
                    : "The Chorus is silent. More favor is required.");
            return;
        }

        // The random nonce ties a later claim to this assignment; claimTask rejects any other
        // value, including one left over from an earlier task.
        long nonce = player.getRandom().nextLong();
        VeiledWitnessBond updated = bond.assignTask(task, nonce);
        player.setAttached(VeiledWitnessAttachments.BOND, updated);
        witness.beginTaskRite(player, false);
        sync(player, witness, "A new request has entered your blood.");
    }

    private static void claimTask(ServerPlayer player, VeiledWitnessEntity witness, long nonce) {
        VeiledWitnessBond bond = bond(player);
        CultTaskDefinition task = CultTaskDefinition.byId(bond.activeTaskId());
        // A zero nonce is refused outright, and a mismatch means the client answered a task that
        // has since changed.
        if (task == null || nonce == 0L || nonce != bond.taskNonce()) {
            sync(player, witness, "The request no longer recognizes that answer.");
            return;
        }
        if (bond.taskProgress() < task.required()) {
            sync(player, witness, "The offering is incomplete.");
            return;
        }

        // The reward is built before the bond changes, so a failed reward leaves the task active
        // and claimable later.
        ItemStack reward = task.createReward();
        if (reward.isEmpty()) {
            sync(player, witness, "The promised shape failed to form.");
            return;
        }

        CultStage previousStage = bond.stage();
        VeiledWitnessBond updated = bond.completeTask(task);
        // An unchanged instance means completeTask did not record the completion; returning here
        // keeps the reward from being granted without it.
        if (updated == bond) {
            return;
        }
        player.setAttached(VeiledWitnessAttachments.BOND, updated);
        giveOrDrop(player, reward);

        // Promotion is detected by ordinal. For example, TRUSTED (2) to ANOINTED (3) counts as
        // advanced and plays the promoted rite.
        boolean advanced = updated.stage().ordinal() > previousStage.ordinal();
        witness.beginTaskRite(player, advanced);
        sync(player, witness, advanced
                ? "The Chorus names you " + updated.stage().fallbackName() + "."
                : "The request closes. Something deeper opens.");
    }

    /**
     * Cheap bond checks run before the world queries: already pending, already claimed, not
     * consecrated or still holding a task. Then it needs night and at least three living Witnesses
     * within 12 blocks, and the Witness being addressed can be one of the three.
     */
    private static void beginFinalRitual(ServerPlayer player, VeiledWitnessEntity witness) {
        VeiledWitnessBond bond = bond(player);
        if (PENDING_FINAL_RITUALS.containsKey(player.getUUID())) {
            sync(player, witness, "The Red Liturgy is already drawing the vessel through the veil.");
            return;
        }
        if (bond.finalRitualClaimed()) {
            sync(player, witness, "Only one Vein of Blood may be made for a soul.");
            return;
        }
        if (bond.stage() != CultStage.CONSECRATED || bond.hasActiveTask()) {
            sync(player, witness, "You have not yet been consecrated.");
            return;
        }
        ServerLevel level = player.level();
        List<VeiledWitnessEntity> chorus = livingWitnessesWithin(level, player, 12.0D);
        if (chorus.size() < FINAL_WITNESS_COUNT || !level.isDarkOutside()) {
            sync(player, witness, "The final rite requires night and three living Witnesses within twelve blocks.");
            return;
        }

        ItemStack reward;
        // A throwing factory is logged and reported to the player instead of propagating to the
        // caller.
        try {
            reward = veinOfBloodFactory.get();
        } catch (RuntimeException exception) {
            CompoundvMod.LOGGER.error("Vein of Blood reward factory failed", exception);
            sync(player, witness, "The golden vessel cracked before it could be filled.");
            return;
        }
        if (reward == null || reward.isEmpty()) {
            sync(player, witness, "The Vein of Blood item has not been bound to the ritual.");
            return;
        }
        // Exactly one item is granted, whatever count the factory produced.
        reward = reward.copyWithCount(1);

        List<UUID> chorusWitnesses = chorus.stream().map(Entity::getUUID).toList();
        // The completion tick is absolute: a rite started at server tick 1000 finishes at tick
        // 1080. The entity id is kept for syncing the client and the UUID for finding the Witness
        // again each tick.
        PENDING_FINAL_RITUALS.put(player.getUUID(), new PendingFinalRitual(
                level.dimension(),
                witness.getId(),
                witness.getUUID(),
                chorusWitnesses,
                level.getServer().getTickCount() + FINAL_RITUAL_TICKS,
                reward));
        witness.beginFinalRite(player, chorus);
        sync(player, witness, "The Red Liturgy has begun. Do not look away.");
    }

    /**
     * Credits the kill to a player who is the damage source's causing entity. Only hunt tasks
     * advance, one point per matching kill, and never past the requirement.
     */
    private static void afterDeath(LivingEntity victim, DamageSource source) {
        if (!enabled() || !(source.getEntity() instanceof ServerPlayer killer)) {
            return;
        }
        VeiledWitnessBond bond = bond(killer);
        CultTaskDefinition task = CultTaskDefinition.byId(bond.activeTaskId());
        if (task == null
                || task.category() != CultTaskCategory.HUNT
                || bond.taskProgress() >= task.required()
                || !task.matchesKill(victim)) {
            return;
        }
        VeiledWitnessBond updated = bond.advanceTask(1, task.required());
        killer.setAttached(VeiledWitnessAttachments.BOND, updated);
        notifyProgress(killer, task, updated.taskProgress());
    }

    /**
     * With the module disabled, every pending rite and its visuals are cancelled and nothing else
     * runs.
     */
    private static void tickServer(MinecraftServer server) {
        if (!enabled()) {
            for (PendingFinalRitual pending : PENDING_FINAL_RITUALS.values()) {
                cancelFinalRitualVisuals(server, pending);
            }
            PENDING_FINAL_RITUALS.clear();
            return;
        }
        finishPendingFinalRituals(server);
        // Ritual progress advances once every 20 ticks, so each point is one second of holding the
        // condition; a requirement of 60 takes a minute.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            VeiledWitnessBond bond = bond(player);
            CultTaskDefinition task = CultTaskDefinition.byId(bond.activeTaskId());
            if (task == null || task.category() != CultTaskCategory.RITUAL
                    || bond.taskProgress() >= task.required()) {
                continue;
            }
            // Breaking the condition sends progress back to zero rather than pausing it. The
            // identity check skips re-attaching when resetTaskProgress returned the same instance.
            if (!ritualConditionMet(player, task)) {
                VeiledWitnessBond reset = bond.resetTaskProgress();
                if (reset != bond) {
                    player.setAttached(VeiledWitnessAttachments.BOND, reset);
                }
                continue;
            }
            VeiledWitnessBond updated = bond.advanceTask(1, task.required());
            player.setAttached(VeiledWitnessAttachments.BOND, updated);
            // Progress messages go out every ten points and on completion; for a requirement of 25
            // they show 10, 20 and 25.
            if (updated.taskProgress() == task.required() || updated.taskProgress() % 10 == 0) {
                notifyProgress(player, task, updated.taskProgress());
            }
        }
    }

    /**
     * Uses an explicit iterator so entries can be removed during the walk. A rite ends early when
     * its player is offline, has already claimed, loses any condition, or the claim is refused;
     * otherwise it waits for its completion tick.
     */
    private static void finishPendingFinalRituals(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PendingFinalRitual>> iterator = PENDING_FINAL_RITUALS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingFinalRitual> entry = iterator.next();
            PendingFinalRitual pending = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                cancelFinalRitualVisuals(server, pending);
                iterator.remove();
                continue;
            }
            VeiledWitnessBond bond = bond(player);
            if (bond.finalRitualClaimed()) {
                cancelFinalRitualVisuals(server, pending);
                iterator.remove();
                continue;
            }
            if (!finalRitualConditionsStillHold(player, pending)) {
                cancelFinalRitualVisuals(server, pending);
                iterator.remove();
                player.sendSystemMessage(Component.literal("The Red Liturgy breaks. The vessel withdraws behind the veil."), true);
                sync(player, pending.witnessEntityId(), "The rite broke before the vessel could form.");
                continue;
            }
            if (server.getTickCount() < pending.completesAtServerTick()) {
                continue;
            }

            // The result of claimFinalRitual is checked rather than assumed, so the reward is paid
            // only when the claim was recorded.
            VeiledWitnessBond updated = bond.claimFinalRitual();
            if (!updated.finalRitualClaimed()) {
                cancelFinalRitualVisuals(server, pending);
                iterator.remove();
                continue;
            }
            // The claimed bond is attached before the item is given. The entry is removed before
            // the hook and the sync, so the client sees the rite as no longer pending.
            player.setAttached(VeiledWitnessAttachments.BOND, updated);
            giveOrDrop(player, pending.reward().copyWithCount(1));
            cancelFinalRitualVisuals(server, pending);
            iterator.remove();
            try {
                finalRitualHook.accept(player);
            } catch (RuntimeException exception) {
                CompoundvMod.LOGGER.error("Cult final ritual hook failed for {}", player.getScoreboardName(), exception);
            }
            sync(player, pending.witnessEntityId(), "The Vein of Blood is yours. It is already listening.");
        }
    }

    /**
     * Re-checked every tick. The player must be alive in the starting dimension, and the starting
     * Witness must still exist, be alive and be within 12 blocks. It must still be dark, and three
     * living Witnesses must remain nearby.
     */
    private static boolean finalRitualConditionsStillHold(ServerPlayer player, PendingFinalRitual pending) {
        if (!player.isAlive()
                || !player.level().dimension().equals(pending.dimension())
                || !(player.level().getEntity(pending.witnessUuid()) instanceof VeiledWitnessEntity witness)
                || !witness.isAlive()
                || player.distanceToSqr(witness) > 12.0D * 12.0D
                || !player.level().isDarkOutside()) {
            return false;
        }
        return livingWitnessesWithin(player.level(), player, 12.0D).size() >= FINAL_WITNESS_COUNT;
    }

    /**
     * The inflated box is only a coarse query; the filter keeps living Witnesses within the true
     * radius, which drops those in the box corners beyond range.
     */
    private static List<VeiledWitnessEntity> livingWitnessesWithin(ServerLevel level, ServerPlayer player, double range) {
        double rangeSqr = range * range;
        return level.getEntitiesOfClass(
                VeiledWitnessEntity.class,
                player.getBoundingBox().inflate(range),
                witness -> witness.isAlive() && witness.distanceToSqr(player) <= rangeSqr);
    }

    /**
     * Looks up the chorus by UUID in the rite's own dimension. A level that is not loaded, or
     * Witnesses that are gone, are skipped.
     */
    private static void cancelFinalRitualVisuals(MinecraftServer server, PendingFinalRitual pending) {
        ServerLevel level = server.getLevel(pending.dimension());
        if (level == null) {
            return;
        }
        for (UUID witnessUuid : pending.chorusWitnesses()) {
            if (level.getEntity(witnessUuid) instanceof VeiledWitnessEntity witness) {
                witness.cancelFinalRite();
            }
        }
    }

    private static void resetInterruptedRitualProgress(ServerPlayer player) {
        VeiledWitnessBond bond = bond(player);
        CultTaskDefinition task = CultTaskDefinition.byId(bond.activeTaskId());
        if (task != null && task.category() == CultTaskCategory.RITUAL && bond.taskProgress() != 0) {
            player.setAttached(VeiledWitnessAttachments.BOND, bond.resetTaskProgress());
        }
    }

    /**
     * WOUNDED_SKY needs health at or below half of the maximum, such as 10 or less out of 20. NONE
     * never holds, so a ritual task with that condition cannot progress.
     */
    private static boolean ritualConditionMet(ServerPlayer player, CultTaskDefinition task) {
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        boolean emptyHands = player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty();
        boolean openNight = level.isDarkOutside() && level.canSeeSky(pos);
        return switch (task.ritualCondition()) {
            case OPEN_SKY -> openNight && emptyHands;
            case DEEP_DARK -> player.isShiftKeyDown()
                    && emptyHands
                    && level.getBiome(pos).is(Biomes.DEEP_DARK);
            case WOUNDED_SKY -> openNight && player.getHealth() <= player.getMaxHealth() * 0.5F;
            case NONE -> false;
        };
    }

    /**
     * Shown with the overlay flag. While filling it reads like "Title: 3 / 5", and once full it
     * becomes a prompt to return to a Witness.
     */
    private static void notifyProgress(ServerPlayer player, CultTaskDefinition task, int progress) {
        String message = progress >= task.required()
                ? "The request is full. Return to a Witness."
                : task.titleFallback() + ": " + progress + " / " + task.required();
        player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * When the inventory will not take the stack, it is dropped into the world instead.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack reward) {
        if (!player.addItem(reward)) {
            player.drop(reward, false);
        }
    }

    /**
     * A player without an attachment reads as EMPTY, so callers never handle a null bond.
     */
    private static VeiledWitnessBond bond(ServerPlayer player) {
        VeiledWitnessBond bond = player.getAttached(VeiledWitnessAttachments.BOND);
        return bond == null ? VeiledWitnessBond.EMPTY : bond;
    }

    /**
     * Queried on each call rather than cached here.
     */
    private static boolean enabled() {
        return ModConfig.get().isModuleEnabled("cult_of_whispers");
    }

    private static @Nullable VeiledWitnessEntity findWitness(ServerPlayer player, int entityId) {
        Entity entity = player.level().getEntity(entityId);
        if (entity instanceof VeiledWitnessEntity witness && validWitnessInteraction(player, witness)) {
            return witness;
        }
        return null;
    }

    /**
     * Comparing levels by reference requires the same level instance; the range is 10 blocks
     * through INTERACTION_RANGE_SQR.
     */
    private static boolean validWitnessInteraction(ServerPlayer player, VeiledWitnessEntity witness) {
        return player.isAlive()
                && witness.isAlive()
                && player.level() == witness.level()
                && player.distanceToSqr(witness) <= INTERACTION_RANGE_SQR;
    }

    private static void sync(ServerPlayer player, VeiledWitnessEntity witness, String feedback) {
        sync(player, witness.getId(), feedback);
    }

    /**
     * finalAvailable requires no pending rite while finalPending reports one, so the two are never
     * both true. Night and the chorus are checked only in beginFinalRitual. With no task, the
     * payload carries an empty id and a requirement of 0.
     */
    private static void sync(ServerPlayer player, int witnessEntityId, String feedback) {
        if (!ServerPlayNetworking.canSend(player, CultStatePayload.TYPE)) {
            return;
        }
        VeiledWitnessBond bond = bond(player);
        CultTaskDefinition task = CultTaskDefinition.byId(bond.activeTaskId());
        boolean finalAvailable = bond.stage() == CultStage.CONSECRATED
                && !bond.hasActiveTask()
                && !bond.finalRitualClaimed()
                && !PENDING_FINAL_RITUALS.containsKey(player.getUUID());
        boolean finalPending = PENDING_FINAL_RITUALS.containsKey(player.getUUID());
        ServerPlayNetworking.send(player, new CultStatePayload(
                witnessEntityId,
                bond.cultStage(),
                bond.favor(),
                bond.completedTasks(),
                task == null ? "" : task.id(),
                bond.taskProgress(),
                task == null ? 0 : task.required(),
                bond.taskNonce(),
                finalAvailable,
                finalPending,
                bond.finalRitualClaimed(),
                feedback));
    }

    /**
     * A snapshot of a running rite. The compact constructor copies the chorus list and trims the
     * reward to one item, so later changes to the caller's values do not reach it.
     */
    private record PendingFinalRitual(
            ResourceKey<Level> dimension,
            int witnessEntityId,
            UUID witnessUuid,
            List<UUID> chorusWitnesses,
            long completesAtServerTick,
            ItemStack reward) {
        private PendingFinalRitual {
            chorusWitnesses = List.copyOf(chorusWitnesses);
            reward = reward.copyWithCount(1);
        }
    }
}
