/*
 * Tracks experience, skill shards and unlocked skill-tree nodes for each player and power on the
 * server. Kills, damage dealt and a passive timer feed award(), which raises the power's effect
 * amplifier as levels are reached and pays shards, while unlockNode spends those shards. The three
 * static maps act as a cache: ensureDefaults loads a key from CompoundvPlayerData the first time
 * it is touched, and saveProgression writes it back after each change. Disconnecting or gaining or
 * losing a power drops the player's cached keys, and every 10 ticks the current state is pushed to
 * each client as two payloads. Stolen powers are neither loaded nor saved and always report their
 * maximum level.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.ModAdvancements;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.data.CompoundvPlayerData;
import net.lorvaren.compoundvmod.network.PowerProgressionSyncPayload;
import net.lorvaren.compoundvmod.network.SkillTreeSyncPayload;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.power.StolenPowerState;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class PowerProgression {
    private static final int STARTING_SHARDS = 0;
    /**
     * Level cap for non-permanent powers; maxLevelFor still lowers it further if the configured
     * maximum is smaller.
     */
    private static final int TEMP_MAX_LEVEL = 3;
    private static final int SHARDS_PER_LEVEL = 2;
    /**
     * Once a power is at its cap, each 150 XP past that point becomes one shard instead of a
     * level.
     */
    private static final int MASTERY_SHARD_XP = 150;
    /**
     * Damage XP is round(damage / 3) clamped to 1..8. For example, 10 damage gives round(3.33) =
     * 3, 30 damage gives 10 capped to 8, and 1 damage gives round(0.33) = 0 raised to 1.
     */
    private static final float DAMAGE_XP_DIVISOR = 3.0F;
    private static final int DAMAGE_XP_CAP = 8;
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second. It is a multiple of 10, so
     * syncAll's 10-tick gate never skips a passive tick.
     */
    private static final int PASSIVE_XP_INTERVAL_TICKS = 600;
    private static final int PASSIVE_XP = 3;

    /**
     * All three maps share PowerKey keys. ensureDefaults treats a key found in any of them as
     * already loaded from saved data.
     */
    private static final Map<PowerKey, Integer> XP = new HashMap<>();
    private static final Map<PowerKey, Integer> SHARDS = new HashMap<>();
    private static final Map<PowerKey, Set<String>> UNLOCKED_NODES = new HashMap<>();

    private PowerProgression() {
    }

    public static void register() {
        // The XP goes to the player returned by source.getEntity(), so a projectile kill credits
        // the player who caused it.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            Entity sourceEntity = source.getEntity();
            if (sourceEntity instanceof ServerPlayer killer) {
                onKill(killer, entity);
            }
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            // Blocked hits, zero-damage hits and self-inflicted damage give no XP.
            if (blocked || damageTaken <= 0.0F) {
                return;
            }
            Entity sourceEntity = source.getEntity();
            if (sourceEntity instanceof ServerPlayer attacker && attacker != entity) {
                onDamageDealt(attacker, damageTaken);
            }
        });
        // Only the in-memory cache is dropped here. Every change was already written through
        // saveProgression, so the next access reloads it.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clearPlayerProgression(handler.player.getUUID()));
        ServerTickEvents.END_SERVER_TICK.register(PowerProgression::syncAll);
    }

    /**
     * The cache is cleared, then saved progression is removed, so ensureDefaults finds nothing to
     * reload. It then seeds fresh defaults for the new power and saves them.
     */
    public static void onPowerGranted(ServerPlayer player) {
        clearPlayerProgression(player.getUUID());
        CompoundvPlayerData.get(player).removeProgression(player);
        ConduitPowerHandler.resetPersistentState(player);
        Holder<MobEffect> power = ModPowers.currentVPower(player);
        if (power != null) {
            ensureDefaults(player, power);
        }
        sync(player);
    }

    public static void onPowerLost(ServerPlayer player) {
        clearPlayerProgression(player.getUUID());
        CompoundvPlayerData.get(player).removeProgression(player);
        ConduitPowerHandler.resetPersistentState(player);
        sync(player);
    }

    /**
     * A player with no power reports level 1.
     */
    public static int getLevel(ServerPlayer player) {
        Holder<MobEffect> power = ModPowers.currentVPower(player);
        return power == null ? 1 : getLevel(player, power);
    }

    /**
     * The level is the effect amplifier plus one, clamped to 1..maxLevelFor. For example,
     * amplifier 4 on a temporary power with cap 3 gives 5, clamped to 3. A missing effect instance
     * gives level 1.
     */
    public static int getLevel(ServerPlayer player, Holder<MobEffect> effect) {
        if (StolenPowerState.isStolen(player, effect)) {
            return maxLevelFor(player, effect);
        }
        MobEffectInstance instance = player.getEffect(effect);
        int level = instance == null ? 1 : instance.getAmplifier() + 1;
        return Math.max(1, Math.min(maxLevelFor(player, effect), level));
    }

    /**
     * A null effect or a stolen power gets the configured cap. Otherwise permanent powers get the
     * configured cap and others get min(3, cap).
     */
    public static int maxLevelFor(ServerPlayer player, Holder<MobEffect> effect) {
        int cap = ModConfig.get().maxLevel();
        if (effect == null) {
            return cap;
        }
        if (StolenPowerState.isStolen(player, effect)) {
            return cap;
        }
        return ModPowers.isPermanentPower(player, effect) ? cap : Math.min(TEMP_MAX_LEVEL, cap);
    }

    public static int getXp(ServerPlayer player, Holder<MobEffect> effect) {
        ensureDefaults(player, effect);
        return XP.getOrDefault(key(player, effect), 0);
    }

    /**
     * At the cap, the next target becomes the mastery-shard threshold, matching what award() does
     * with XP past the cap.
     */
    public static int getXpForNextLevel(ServerPlayer player, Holder<MobEffect> effect) {
        int cap = maxLevelFor(player, effect);
        if (getLevel(player, effect) >= cap) {
            return MASTERY_SHARD_XP;
        }
        return ModConfig.get().xpForNextLevel(getLevel(player, effect));
    }

    public static int getShards(ServerPlayer player, Holder<MobEffect> effect) {
        PowerKey key = key(player, effect);
        ensureDefaults(player, effect);
        return SHARDS.getOrDefault(key, 0);
    }

    /**
     * A node id known to the stolen power's tree counts as owned. For the player's own power, a
     * non-permanent power owns every known node, while a permanent one owns only its unlocked set.
     * syncedNodes reports the same view to the client.
     */
    public static boolean hasNode(ServerPlayer player, String nodeId) {
        Holder<MobEffect> stolen = StolenPowerState.stolenPower(player);
        if (stolen != null && PowerSkillTrees.forPower(ModPowers.powerDisplayKey(stolen)).isKnown(nodeId)) {
            return true;
        }
        Holder<MobEffect> power = ModPowers.currentVPower(player);
        if (power == null) {
            return false;
        }
        PowerSkillTree tree = PowerSkillTrees.forPower(ModPowers.powerDisplayKey(power));
        if (!tree.isKnown(nodeId)) {
            return false;
        }
        if (!ModPowers.isPermanentPower(player, power)) {
            return true;
        }
        ensureDefaults(player, power);
        return unlockedNodes(player, power).contains(nodeId);
    }

    /**
     * Returns an immutable copy so callers cannot change the cached set.
     */
    public static Set<String> unlockedConduitNodes(ServerPlayer player) {
        Holder<MobEffect> power = ModPowers.currentPermanentPower(player);
        if (power == null || !"effect.compoundvmod.conduit".equals(ModPowers.powerDisplayKey(power))) {
            return Set.of();
        }
        ensureDefaults(player, power);
        return Set.copyOf(unlockedNodes(player, power));
    }

    /**
     * Checks run in this order: stolen tree, no power, unknown node, already unlocked, story lock,
     * level, parents, karma, then shards. Every refusal after the unknown-node check re-syncs so
     * the client UI reverts its optimistic state.
     */
    public static void unlockNode(ServerPlayer player, String nodeId) {
        Holder<MobEffect> stolen = StolenPowerState.stolenPower(player);
        if (stolen != null && PowerSkillTrees.forPower(ModPowers.powerDisplayKey(stolen)).isKnown(nodeId)) {
            sync(player);
            return;
        }
        Holder<MobEffect> power = ModPowers.currentVPower(player);
        if (power == null) {
            player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.no_power").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        PowerSkillTree tree = PowerSkillTrees.forPower(ModPowers.powerDisplayKey(power));
        SkillNode node = tree.byId(nodeId);
        // An id missing from the tree is dropped without a message or sync.
        if (node == null) {
            return;
        }
        ensureDefaults(player, power);
        Set<String> unlocked = unlockedNodes(player, power);
        if (unlocked.contains(node.id())) {
            sync(player);
            return;
        }
        if (ConduitSkillTree.isStoryLocked(node.id())) {
            player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.locked.absorption").withStyle(ChatFormatting.GRAY), true);
            sync(player);
            return;
        }
        if (getLevel(player, power) < node.requiredLevel()) {
            player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.locked.level", node.requiredLevel()).withStyle(ChatFormatting.GRAY), true);
            sync(player);
            return;
        }
        for (String parent : node.parents()) {
            if (!unlocked.contains(parent)) {
                player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.locked.parent").withStyle(ChatFormatting.GRAY), true);
                sync(player);
                return;
            }
        }
        // Only the conduit power has a karma source. Every other power is tested with karma 0
        // against the node's requirement.
        int karma = "effect.compoundvmod.conduit".equals(ModPowers.powerDisplayKey(power))
                ? ConduitPowerHandler.karma(player)
                : 0;
        if (!node.karmaRequirement().accepts(karma)) {
            player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.locked.karma", Component.translatable(node.karmaRequirement().displayKey())).withStyle(ChatFormatting.GRAY), true);
            sync(player);
            return;
        }
        PowerKey key = key(player, power);
        int shards = SHARDS.getOrDefault(key, 0);
        if (shards < node.cost()) {
            player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.locked.shards").withStyle(ChatFormatting.GRAY), true);
            sync(player);
            return;
        }
        // Shards are deducted and the node is recorded before saving, so the persisted state
        // always has both changes together.
        SHARDS.put(key, shards - node.cost());
        unlocked.add(node.id());
        saveProgression(player, power);
        ModAdvancements.FIRST_NODE.award(player);
        // The count includes default-unlocked nodes, so fewer than seven purchases can reach it.
        if (unlocked.size() >= 7) {
            ModAdvancements.SEVEN_NODES.award(player);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.8F, 1.3F);
        player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.unlocked_node", Component.translatable(node.titleKey())).withStyle(ChatFormatting.GOLD), true);
        sync(player);
    }

    /**
     * Grants a node for free. Level, parent, karma, story-lock and shard checks are all skipped;
     * the power only has to be active and the node known to its tree. Returns true only when the
     * node was not already present.
     */
    public static boolean grantNode(ServerPlayer player, Holder<MobEffect> effect, String nodeId) {
        if (player == null || effect == null || nodeId == null || nodeId.isBlank()) {
            return false;
        }
        if (!ModPowers.activeVPowers(player).contains(effect)) {
            return false;
        }
        String powerKey = ModPowers.powerDisplayKey(effect);
        PowerSkillTree tree = PowerSkillTrees.forPower(powerKey);
        if (!tree.isKnown(nodeId)) {
            return false;
        }
        ensureDefaults(player, effect);
        boolean added = unlockedNodes(player, effect).add(nodeId);
        if (added) {
            saveProgression(player, effect);
        }
        sync(player);
        return added;
    }

    /**
     * No shards are refunded.
     */
    public static boolean revokeNode(ServerPlayer player, Holder<MobEffect> effect, String nodeId) {
        if (player == null || effect == null || nodeId == null || nodeId.isBlank()) {
            return false;
        }
        if (!ModPowers.activeVPowers(player).contains(effect)) {
            return false;
        }
        ensureDefaults(player, effect);
        boolean removed = unlockedNodes(player, effect).remove(nodeId);
        if (removed) {
            saveProgression(player, effect);
        }
        sync(player);
        return removed;
    }

    /**
     * Takes effect only when the player's permanent power is the conduit, and only for positive
     * amounts. The reason component is shown on the action bar.
     */
    public static void grantConduitShard(ServerPlayer player, int amount, Component reason) {
        if (amount <= 0) {
            return;
        }
        Holder<MobEffect> power = ModPowers.currentPermanentPower(player);
        if (power == null || !"effect.compoundvmod.conduit".equals(ModPowers.powerDisplayKey(power))) {
            return;
        }
        ensureDefaults(player, power);
        PowerKey key = key(player, power);
        SHARDS.put(key, SHARDS.getOrDefault(key, 0) + amount);
        saveProgression(player, power);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7F, 1.55F);
        player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.shard_gain.reason", amount, reason).withStyle(ChatFormatting.YELLOW), true);
        sync(player);
    }

    /**
     * Clamps the request to 1..maxLevelFor and reads the current level before changing the
     * amplifier. Shards are paid only for levels gained, and XP resets to 0 in both directions.
     * For example, going from 2 to 5 with cap 5 pays 3 × 2 = 6 shards, while going from 5 to 2
     * removes none.
     */
    public static int setLevel(ServerPlayer player, int level) {
        Holder<MobEffect> power = ModPowers.currentVPower(player);
        if (power == null) {
            return -1;
        }
        ensureDefaults(player, power);
        int target = Math.max(1, Math.min(maxLevelFor(player, power), level));
        int current = getLevel(player, power);
        ModPowers.applyLevelAmplifier(player, power, target - 1);
        PowerKey key = key(player, power);
        if (target > current) {
            SHARDS.put(key, SHARDS.getOrDefault(key, 0) + (target - current) * SHARDS_PER_LEVEL);
        }
        XP.put(key, 0);
        saveProgression(player, power);
        sync(player);
        return target;
    }

    /**
     * A negative delta lowers the level, and setLevel clamps the result to at least 1.
     */
    public static int addLevels(ServerPlayer player, int delta) {
        if (ModPowers.currentVPower(player) == null) {
            return -1;
        }
        return setLevel(player, getLevel(player) + delta);
    }

    /**
     * Negative amounts subtract, but the total never goes below 0. For example, 3 shards plus -5
     * gives 0, which is both stored and returned.
     */
    public static int addShards(ServerPlayer player, int amount) {
        Holder<MobEffect> power = ModPowers.currentVPower(player);
        if (power == null) {
            return -1;
        }
        ensureDefaults(player, power);
        PowerKey key = key(player, power);
        int total = Math.max(0, SHARDS.getOrDefault(key, Integer.valueOf(0)) + amount);
        SHARDS.put(key, total);
        saveProgression(player, power);
        sync(player);
        return total;
    }

    /**
     * XP is granted only to a power currently active on the player.
     */
    public static void awardPowerXp(ServerPlayer player, Holder<MobEffect> effect, int amount) {
        if (amount <= 0 || !ModConfig.get().progressionEnabled()) {
            return;
        }
        if (!hasActiveVPower(player, effect)) {
            return;
        }
        award(player, effect, amount);
    }

    private static void onKill(ServerPlayer player, LivingEntity victim) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.progressionEnabled()) {
            return;
        }
        List<Holder<MobEffect>> powers = ModPowers.activeVPowers(player);
        if (powers.isEmpty()) {
            return;
        }
        // The XP amount depends on whether the victim was a player, and every active power
        // receives it.
        int gained = cfg.xpForKill(victim instanceof ServerPlayer);
        if (gained <= 0) {
            return;
        }
        for (Holder<MobEffect> power : powers) {
            award(player, power, gained);
        }
    }

    private static void onDamageDealt(ServerPlayer player, float damage) {
        if (!ModConfig.get().progressionEnabled()) {
            return;
        }
        List<Holder<MobEffect>> powers = ModPowers.activeVPowers(player);
        if (powers.isEmpty()) {
            return;
        }
        int gained = Math.max(1, Math.min(DAMAGE_XP_CAP, Math.round(damage / DAMAGE_XP_DIVISOR)));
        for (Holder<MobEffect> power : powers) {
            award(player, power, gained);
        }
    }

    /**
     * Adds the gained XP, then spends it on as many level-ups as it covers, carrying any
     * remainder. If xpForNextLevel(1) were 100, a level-1 power at 40 XP gaining 80 would reach
     * 120, rise to level 2 and keep 20. Once at the cap, leftover XP converts to shards in steps
     * of 150, so 320 XP yields 2 shards and keeps 20.
     */
    private static void award(ServerPlayer player, Holder<MobEffect> power, int gained) {
        if (StolenPowerState.isStolen(player, power)) {
            return;
        }
        ModConfig cfg = ModConfig.get();
        ensureDefaults(player, power);
        PowerKey key = key(player, power);
        int xp = XP.merge(key, gained, Integer::sum);
        int cap = maxLevelFor(player, power);
        int currentLevel = getLevel(player, power);
        // currentLevel is a local counter. levelUp updates the amplifier on each pass so that
        // later getLevel calls agree with it.
        while (currentLevel < cap) {
            int needed = cfg.xpForNextLevel(currentLevel);
            if (xp < needed) {
                break;
            }
            xp -= needed;
            currentLevel++;
            grantLevelShard(player, power);
            levelUp(player, power, currentLevel);
        }
        // This also catches the case where the loop above reached the cap, so leftover XP from
        // that same award goes straight into mastery shards.
        if (currentLevel >= cap) {
            int earned = 0;
            while (xp >= MASTERY_SHARD_XP) {
                xp -= MASTERY_SHARD_XP;
                earned++;
            }
            if (earned > 0) {
                SHARDS.put(key, SHARDS.getOrDefault(key, 0) + earned);
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7F, 1.55F);
                player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.mastery_shard", earned).withStyle(ChatFormatting.YELLOW), true);
            }
        }
        XP.put(key, xp);
        saveProgression(player, power);
        sync(player);
    }

    private static void grantLevelShard(ServerPlayer player, Holder<MobEffect> power) {
        ensureDefaults(player, power);
        PowerKey key = key(player, power);
        SHARDS.put(key, SHARDS.getOrDefault(key, 0) + SHARDS_PER_LEVEL);
    }

    /**
     * The level-up line goes to chat. The optional unlock hint goes to the action bar in aqua.
     */
    private static void levelUp(ServerPlayer player, Holder<MobEffect> power, int newLevel) {
        ModPowers.applyLevelAmplifier(player, power, newLevel - 1);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 1.2F);
        player.sendSystemMessage(Component.translatable("compoundvmod.progression.level_up",
                Component.translatable(ModPowers.powerDisplayKey(power)),
                newLevel).withStyle(ChatFormatting.GOLD));
        Component unlock = unlockMessage(power, newLevel);
        if (unlock != null) {
            player.sendSystemMessage(unlock.copy().withStyle(ChatFormatting.AQUA), true);
        }
    }

    /**
     * Only the conduit power has unlock hints, and only for levels 2, 3 and 4. All other cases
     * return null.
     */
    private static Component unlockMessage(Holder<MobEffect> power, int newLevel) {
        if (!"effect.compoundvmod.conduit".equals(ModPowers.powerDisplayKey(power))) {
            return null;
        }
        return switch (newLevel) {
            case 2 -> Component.translatable("compoundvmod.conduit.unlock.shot.message");
            case 3 -> Component.translatable("compoundvmod.conduit.unlock.bomb.message");
            case 4 -> Component.translatable("compoundvmod.conduit.unlock.karma_bomb.message");
            default -> null;
        };
    }

    private static boolean hasActiveVPower(ServerPlayer player, Holder<MobEffect> effect) {
        return ModPowers.activeVPowers(player).contains(effect);
    }

    /**
     * Runs each server tick but does work only when overworld game time is a multiple of 10. Every
     * 600 ticks, with progression enabled, non-spectators also receive passive XP for each active
     * power before their sync.
     */
    private static void syncAll(MinecraftServer server) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % 10L != 0L) {
            return;
        }
        boolean passiveTick = gameTime % PASSIVE_XP_INTERVAL_TICKS == 0L && ModConfig.get().progressionEnabled();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (passiveTick && !player.isSpectator()) {
                for (Holder<MobEffect> power : ModPowers.activeVPowers(player)) {
                    award(player, power, PASSIVE_XP);
                }
            }
            sync(player);
        }
    }

    public static void syncNow(ServerPlayer player) {
        sync(player);
    }

    /**
     * A stolen power takes priority over the player's own. With no power at all, placeholder
     * payloads are sent: empty key, level 1, XP 0, next 1 and the configured maximum. canSend
     * skips clients that have not registered each channel.
     */
    private static void sync(ServerPlayer player) {
        Holder<MobEffect> stolen = StolenPowerState.stolenPower(player);
        Holder<MobEffect> power = stolen != null ? stolen : ModPowers.currentVPower(player);
        if (power == null) {
            if (ServerPlayNetworking.canSend(player, PowerProgressionSyncPayload.TYPE)) {
                ServerPlayNetworking.send(player, new PowerProgressionSyncPayload("", 1, 0, 1, ModConfig.get().maxLevel()));
            }
            if (ServerPlayNetworking.canSend(player, SkillTreeSyncPayload.TYPE)) {
                ServerPlayNetworking.send(player, new SkillTreeSyncPayload("", 1, 0, 1, ModConfig.get().maxLevel(), 0, 0, ""));
            }
            return;
        }
        ensureDefaults(player, power);
        int level = getLevel(player, power);
        int xp = getXp(player, power);
        int nextXp = getXpForNextLevel(player, power);
        int maxLevel = maxLevelFor(player, power);
        if (ServerPlayNetworking.canSend(player, PowerProgressionSyncPayload.TYPE)) {
            ServerPlayNetworking.send(player, new PowerProgressionSyncPayload(ModPowers.powerDisplayKey(power), level, xp, nextXp, maxLevel));
        }
        if (ServerPlayNetworking.canSend(player, SkillTreeSyncPayload.TYPE)) {
            // Unlocked nodes travel as one comma-joined string. Karma is nonzero only for the
            // conduit power.
            int karma = "effect.compoundvmod.conduit".equals(ModPowers.powerDisplayKey(power))
                    ? ConduitPowerHandler.karma(player)
                    : 0;
            ServerPlayNetworking.send(player, new SkillTreeSyncPayload(
                    ModPowers.powerDisplayKey(power),
                    level,
                    xp,
                    nextXp,
                    maxLevel,
                    getShards(player, power),
                    karma,
                    String.join(",", syncedNodes(player, power))));
        }
    }

    /**
     * Returns the live cached set, so callers that add or remove ids must call saveProgression
     * afterwards.
     */
    private static Set<String> unlockedNodes(ServerPlayer player, Holder<MobEffect> power) {
        return UNLOCKED_NODES.computeIfAbsent(key(player, power), ignored -> new HashSet<>());
    }

    /**
     * A non-permanent power reports every node in its tree, consistent with hasNode treating them
     * all as owned.
     */
    private static Set<String> syncedNodes(ServerPlayer player, Holder<MobEffect> power) {
        if (!ModPowers.isPermanentPower(player, power)) {
            Set<String> all = new HashSet<>();
            for (SkillNode n : PowerSkillTrees.forPower(ModPowers.powerDisplayKey(power)).nodes()) {
                all.add(n.id());
            }
            return all;
        }
        return unlockedNodes(player, power);
    }

    /**
     * Loads saved state only when no map holds the key, flooring saved XP and shards at 0. When
     * nothing is saved, changed is set so the new defaults get written. The remaining steps are
     * idempotent, so calling this repeatedly on each access is harmless.
     */
    private static void ensureDefaults(ServerPlayer player, Holder<MobEffect> power) {
        if (StolenPowerState.isStolen(player, power)) {
            return;
        }
        PowerKey key = key(player, power);
        boolean changed = false;
        if (!XP.containsKey(key) && !SHARDS.containsKey(key) && !UNLOCKED_NODES.containsKey(key)) {
            CompoundvPlayerData.ProgressionState saved = CompoundvPlayerData.get(player).getProgression(player, key.powerKey());
            if (saved != null) {
                XP.put(key, Math.max(0, saved.xp()));
                SHARDS.put(key, Math.max(0, saved.shards()));
                UNLOCKED_NODES.put(key, new HashSet<>(saved.unlockedNodes()));
            } else {
                changed = true;
            }
        }
        Set<String> nodes = UNLOCKED_NODES.computeIfAbsent(key, ignored -> new HashSet<>());
        if ("effect.compoundvmod.conduit".equals(key.powerKey())) {
            // Retired conduit nodes are stripped from the set, and each one's mapped value is
            // refunded into shards.
            for (Map.Entry<String, Integer> retired : ConduitSkillTree.RETIRED.entrySet()) {
                if (nodes.remove(retired.getKey())) {
                    SHARDS.merge(key, retired.getValue(), Integer::sum);
                    changed = true;
                }
            }
        }
        for (String defaultNode : PowerSkillTrees.forPower(key.powerKey()).defaultUnlocked()) {
            // Default nodes are added on every call, so defaults added to a tree later also reach
            // existing saves.
            changed |= nodes.add(defaultNode);
        }
        if (!SHARDS.containsKey(key)) {
            SHARDS.put(key, STARTING_SHARDS);
            changed = true;
        }
        XP.putIfAbsent(key, 0);
        if (changed) {
            saveProgression(player, power);
        }
    }

    /**
     * Skipped for stolen powers so they never overwrite the owner-side save. The node set is
     * copied into a list snapshot for storage.
     */
    private static void saveProgression(ServerPlayer player, Holder<MobEffect> power) {
        if (StolenPowerState.isStolen(player, power)) {
            return;
        }
        PowerKey key = key(player, power);
        CompoundvPlayerData.get(player).putProgression(player, key.powerKey(), new CompoundvPlayerData.ProgressionState(
                XP.getOrDefault(key, 0),
                SHARDS.getOrDefault(key, 0),
                List.copyOf(UNLOCKED_NODES.getOrDefault(key, Set.of()))));
    }

    /**
     * Keys use the power's display key, so any two effects with the same display key share one
     * progression.
     */
    private static PowerKey key(ServerPlayer player, Holder<MobEffect> effect) {
        return new PowerKey(player.getUUID(), ModPowers.powerDisplayKey(effect));
    }

    /**
     * Touches only the in-memory maps; persisted progression is left unchanged.
     */
    private static void clearPlayerProgression(UUID playerId) {
        XP.keySet().removeIf(key -> key.playerId().equals(playerId));
        SHARDS.keySet().removeIf(key -> key.playerId().equals(playerId));
        UNLOCKED_NODES.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    private record PowerKey(UUID playerId, String powerKey) {
    }
}
