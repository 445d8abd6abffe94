/*
 * Applies zinc containment armor effects on the server by counting the worn pieces: a slot counts
 * if it holds its own canonical zinc piece or any item in the containment tag. That count scales
 * V-Power damage down, scales V-Power cooldowns up and drains hunger on each level tick for
 * powered wearers. The cuffs and the compass use the same checks to find valid targets. register()
 * hooks the damage listener and the tick handler. The damage listener cancels a qualifying hit and
 * deals the reduced amount again, using the shared DAMAGE_REENTRY set to mark entities that are
 * taking the re-applied hit.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.lorvaren.compoundvmod.item.ModItems;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Gameplay handlers for the zinc containment armor pieces. */
public final class ZincEquipmentHandler {
    /** Item tag for additional armor counted as containment pieces. */
    public static final TagKey<Item> ZINC_CONTAINMENT_ARMOR =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("compoundvmod", "zinc_containment_armor"));

    /** Reduction added per worn piece; the full four-piece set therefore gives 30%. */
    public static final float V_DAMAGE_REDUCTION_PER_PIECE = 0.075F;
    /**
     * Suppression length handed to PowerSuppressionHandler: 15 seconds at 20 ticks per second,
     * which is 300 ticks.
     */
    public static final int CUFF_SUPPRESSION_TICKS = 15 * 20;
    /**
     * Compass search radius in blocks; it is squared before comparison with distanceToSqr, so 128
     * becomes 16384.
     */
    public static final double COMPASS_RANGE = 128.0;

    /**
     * Exhaustion added per worn piece on every level tick; four pieces add 0.0025 per tick, which
     * is 0.05 per second at 20 ticks per second.
     */
    private static final float POWERED_EXHAUSTION_PER_PIECE = 0.000625F;
    /**
     * UUIDs of entities currently inside the nested hurtServer call, so the listener lets that
     * reduced hit through instead of reducing it a second time.
     */
    private static final Set<UUID> DAMAGE_REENTRY = new HashSet<>();

    private ZincEquipmentHandler() {
    }

    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(ZincEquipmentHandler::tickInterferenceStrain);
        // Containment gear softens V-Power hits: the original hit is cancelled and the reduced
        // amount re-applied, skipping this listener on re-entry.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // The nested hurtServer below fires ALLOW_DAMAGE again; returning true here lets the
            // already-reduced amount land unchanged.
            if (DAMAGE_REENTRY.contains(entity.getUUID())) return true;
            float reduced = modifyIncomingDamage(entity, source, amount);
            // An unchanged amount (no pieces, non-V-Power source or non-positive damage) passes
            // through as is, and so does any hit outside a server level.
            if (reduced == amount || !(entity.level() instanceof ServerLevel level)) return true;
            // A reduced amount of zero or less cancels the hit outright without re-applying
            // anything.
            if (reduced <= 0.0F) return false;
            DAMAGE_REENTRY.add(entity.getUUID());
            // The finally block removes the marker even if hurtServer throws; otherwise this
            // entity would skip the reduction on every later hit.
            try {
                entity.hurtServer(level, source, reduced);
            } finally {
                DAMAGE_REENTRY.remove(entity.getUUID());
            }
            // Cancels the original full hit so that only the reduced one counts, e.g. 10 damage
            // against four pieces lands as 10 × 0.7 = 7.
            return false;
        });
    }

    /** Counts canonical zinc-containment pieces and tagged containment armor. */
    public static int pieceCount(LivingEntity entity) {
        // A null entity counts as zero pieces, so isFullContainmentSet and the multipliers treat
        // it as unarmored.
        if (entity == null) return 0;
        int pieces = 0;
        // Each slot is matched only against its own canonical piece, but tagged armor counts in
        // any slot, so the result ranges from 0 to 4.
        if (isContainmentPiece(entity.getItemBySlot(EquipmentSlot.HEAD), ModItems.ZINC_CONTAINMENT_HELMET)) pieces++;
        if (isContainmentPiece(entity.getItemBySlot(EquipmentSlot.CHEST), ModItems.ZINC_CONTAINMENT_CHESTPLATE)) pieces++;
        if (isContainmentPiece(entity.getItemBySlot(EquipmentSlot.LEGS), ModItems.ZINC_CONTAINMENT_LEGGINGS)) pieces++;
        if (isContainmentPiece(entity.getItemBySlot(EquipmentSlot.FEET), ModItems.ZINC_CONTAINMENT_BOOTS)) pieces++;
        return pieces;
    }

    private static boolean isContainmentPiece(ItemStack stack, Item canonicalPiece) {
        return !stack.isEmpty() && (stack.is(canonicalPiece) || stack.is(ZINC_CONTAINMENT_ARMOR));
    }

    /** True when all four containment pieces are worn. */
    public static boolean isFullContainmentSet(LivingEntity entity) {
        // Four is the number of slots pieceCount checks, so every slot must hold a counted piece.
        return pieceCount(entity) == 4;
    }

    /** Containment gear lengthens V-Power cooldowns per worn piece. */
    public static float powerCooldownMultiplier(LivingEntity entity) {
        // Adds 3.75% per piece: two pieces give 1.075, and a full set gives 1.15.
        return 1.0F + pieceCount(entity) * 0.0375F;
    }

    /**
     * Returns the amount unchanged unless at least one piece is worn, the amount is positive and
     * the source is V-Power damage.
     */
    public static float modifyIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        int pieces = pieceCount(target);
        if (pieces == 0 || amount <= 0.0F || !isVPowerDamage(source)) return amount;

        // Each piece removes 7.5%; the floor at zero guards the subtraction, though four slots
        // bring it down to at most 0.7.
        float multiplier = Math.max(0.0F, 1.0F - pieces * V_DAMAGE_REDUCTION_PER_PIECE);
        return amount * multiplier;
    }

    /**
     * Damage counts as V-Power damage when its type is tagged as such, or when it is caused by a player
     * who holds a V-Power.
     */
    public static boolean isVPowerDamage(DamageSource source) {
        if (source == null) return false;
        if (source.is(ModDamageTypeTags.IS_V_POWER)) return true;
        // Uses the responsible entity from getEntity rather than the direct one, so damage a
        // powered player causes through another entity can still qualify.
        Entity owner = source.getEntity();
        return owner instanceof ServerPlayer player && hasVPower(player);
    }

    /**
     * True if the player holds any permanent, temporary or compound V-Power; a null player is
     * false.
     */
    public static boolean hasVPower(ServerPlayer player) {
        return player != null
                && (ModPowers.hasAnyPermanentVPower(player)
                || ModPowers.hasAnyTempVPower(player)
                || ModPowers.hasAnyCompoundVPower(player));
    }

    /**
     * Runs the validity check before the vulnerability check; cuff durability, the 30-tick item
     * cooldown and suppression are applied only on success. Messages use the overlay flag, so they
     * show above the hotbar.
     */
    public static InteractionResult tryApplyCuffs(ServerPlayer user, ServerPlayer target, ItemStack cuffs, InteractionHand hand) {
        // Rejects cuffing oneself, creative or spectator targets, and targets without any V-Power.
        if (user == target || target.isCreative() || target.isSpectator() || !hasVPower(target)) {
            user.sendSystemMessage(Component.translatable("compoundvmod.zinc.cuffs.no_valid_target").withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        if (!isCuffVulnerable(target)) {
            user.sendSystemMessage(Component.translatable("compoundvmod.zinc.cuffs.target_resisting").withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        PowerSuppressionHandler.suppress(target, CUFF_SUPPRESSION_TICKS);
        cuffs.hurtAndBreak(1, user, hand);
        user.getCooldowns().addCooldown(cuffs, 30);
        user.sendSystemMessage(Component.translatable("compoundvmod.zinc.cuffs.applied").withStyle(ChatFormatting.DARK_GREEN), true);
        target.level().playSound(null, target.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.9F, 0.75F);
        return InteractionResult.SUCCESS;
    }

    /**
     * Searches only the user's level for the nearest other living, non-spectator player who holds
     * a V-Power. A player wearing a full containment set is hidden from the search. The 60-tick
     * cooldown is applied whether or not a signature is found.
     */
    public static void scanForVSignature(ServerPlayer user, ItemStack compass) {
        ServerLevel level = user.level();
        double maxDistanceSqr = COMPASS_RANGE * COMPASS_RANGE;
        ServerPlayer nearest = null;
        // The sentinel starts above the maximum range, so the first in-range candidate always
        // replaces it; the strict less-than keeps the earlier candidate on ties.
        double nearestDistanceSqr = maxDistanceSqr + 1.0;
        for (ServerPlayer candidate : level.players()) {
            if (candidate == user || !candidate.isAlive() || candidate.isSpectator() || !hasVPower(candidate) || isFullContainmentSet(candidate)) continue;
            double distanceSqr = user.distanceToSqr(candidate);
            if (distanceSqr <= maxDistanceSqr && distanceSqr < nearestDistanceSqr) {
                nearest = candidate;
                nearestDistanceSqr = distanceSqr;
            }
        }

        user.getCooldowns().addCooldown(compass, 60);
        if (nearest == null) {
            user.sendSystemMessage(Component.translatable("compoundvmod.zinc.compass.no_signature").withStyle(ChatFormatting.GRAY), true);
            level.playSound(null, user.blockPosition(), SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.55F, 1.4F);
            return;
        }

        // Distance is rounded to whole blocks with a floor of 1, e.g. 0.45 blocks rounds to 0 and
        // is reported as 1.
        int distance = Math.max(1, (int) Math.round(Math.sqrt(nearestDistanceSqr)));
        // Uses only horizontal offsets; height difference does not affect the reported direction.
        String directionKey = directionKey(nearest.getX() - user.getX(), nearest.getZ() - user.getZ());
        user.sendSystemMessage(Component.translatable("compoundvmod.zinc.compass.signature", distance, Component.translatable(directionKey)).withStyle(ChatFormatting.DARK_GREEN), true);
        level.playSound(null, user.blockPosition(), SoundEvents.LODESTONE_COMPASS_LOCK, SoundSource.PLAYERS, 0.8F, 1.15F);
    }

    /**
     * Any one condition is enough: health at or below 35% of max (7 of 20), fully frozen, already
     * suppressed, or Slowness at amplifier 2 or higher.
     */
    private static boolean isCuffVulnerable(ServerPlayer target) {
        MobEffectInstance slowness = target.getEffect(MobEffects.SLOWNESS);
        return target.getHealth() <= target.getMaxHealth() * 0.35F
                || target.isFullyFrozen()
                || PowerSuppressionHandler.isSuppressed(target)
                || (slowness != null && slowness.getAmplifier() >= 2);
    }

    /**
     * In world coordinates +x is east and +z is south, so atan2(dz, dx) gives 0° for east and 90°
     * for south. Rounding to 45° sectors and applying floorMod maps negative angles, e.g. dz =
     * -10, dx = 0 gives -90°, then -2, then index 6, which is north.
     */
    private static String directionKey(double dx, double dz) {
        String[] directions = {"east", "southeast", "south", "southwest", "west", "northwest", "north", "northeast"};
        double angle = Math.toDegrees(Math.atan2(dz, dx));
        int index = Math.floorMod((int) Math.round(angle / 45.0), 8);
        return "compoundvmod.zinc.compass.direction." + directions[index];
    }

    /**
     * Runs at the end of each level tick, so a powered player wearing containment gear is drained
     * once per tick in whatever level they are in.
     */
    private static void tickInterferenceStrain(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            int pieces = pieceCount(player);
            if (pieces > 0 && !player.isCreative() && !player.isSpectator() && hasVPower(player)) {
                player.causeFoodExhaustion(POWERED_EXHAUSTION_PER_PIECE * pieces);
            }
        }
    }
}
