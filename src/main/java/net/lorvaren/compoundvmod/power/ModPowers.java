/*
 * Grants, upgrades, strips, restores and transfers the mod's V powers. Each power is a mob effect:
 * infinite duration marks it permanent, and finite duration marks it temporary. A registry built
 * once at class load maps each power id to its pool entries (Compound V, Temp V, mutation,
 * legendary) and an optional overclock. The give methods roll from those pools, filtered by the
 * config's enabled list. Temp V doses are counted in player data and can turn into a permanent
 * mutation past a configured threshold. Pure V either overclocks the held power or rolls a
 * legendary strain, at once or after a countdown that the tick hook installed by register()
 * advances.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.blood.BloodPathHandler;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.data.CompoundvPlayerData;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.HomelanderMusicPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.util.ModTranslations;
import net.lorvaren.compoundvmod.v.CompoundVData;
import net.lorvaren.compoundvmod.v.UniversalVSystem;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class ModPowers {
    /**
     * Appended to a definition id to name its overclocked form, so "speedster" becomes
     * "speedster:overclocked". overclockCurrentPower records that id, and restorePermanentPower
     * strips the suffix off again to find the base definition.
     */
    private static final String OVERCLOCKED_POWER_SUFFIX = ":overclocked";
    /**
     * Remaining countdown ticks for each player with a pending delayed legendary roll, keyed by
     * UUID. startPureVLegendaryRoll adds entries and tickPureVRolls decrements and removes them.
     * startPureVChoice drops a player's entry, and the map is emptied when the server stops.
     */
    private static final Map<UUID, Integer> PURE_V_ROLL_TICKS = new HashMap<>();
    /**
     * Every effect treated as a V power by the temp/permanent checks, the clear routines and the
     * current-power lookups. Its order decides which power findPermanentVPower and currentVPower
     * report when a player holds several.
     */
    private static final List<Holder<MobEffect>> ALL_V_POWERS = ModEffects.vPowerEffects();
    /**
     * Built once during class initialization. Every roll, identity lookup and restore below reads
     * this single shared instance.
     */
    private static final VPowerRegistry POWER_REGISTRY = createPowerRegistry();

    /**
     * Each builder names a power id and attaches pool entries. compoundV and tempV entries pair an
     * effect with its grant callback. Mutation entries also carry the announcement key and guide
     * flag that tryTempVMutation reads. Legendary entries call the strain methods with
     * forcedEvolution true, so the "special" message is shown. Every entry passes 1 as its leading
     * number. Volatile, splinter and midas have no tempV entry, so a Temp V roll can never produce
     * them.
     */
    private static VPowerRegistry createPowerRegistry() {
        VPowerRegistry registry = new VPowerRegistry();
        // Speedster and telekinesis are the only definitions given an overclock option, so they
        // are the only powers overclockCurrentPower can upgrade.
        registry.register(VPowerDefinition.builder("speedster")
            .compoundV(1, ModEffects.SPEEDSTER, ModPowers::giveSpeedsterPower)
            .tempV(1, ModEffects.SPEEDSTER, player -> giveTemporaryPower(player, ModEffects.SPEEDSTER, true))
            .overclock(ModEffects.SPEEDSTER, ModEffects.OVERCLOCKED_SPEEDSTER, ModPowers::grantSpeedsterOverclock)
            .build());
        registry.register(VPowerDefinition.builder("regeneration")
            .compoundV(1, ModEffects.REGENARATION, ModPowers::giveRegenarationPower)
            .tempV(1, ModEffects.REGENARATION, player -> giveTemporaryPower(player, ModEffects.REGENARATION, true))
            .build());
        registry.register(VPowerDefinition.builder("telekinesis")
            .compoundV(1, ModEffects.TELEKINESIS, ModPowers::giveTelekinesisPower)
            .tempV(1, ModEffects.TELEKINESIS, player -> giveTemporaryPower(player, ModEffects.TELEKINESIS, true))
            .overclock(ModEffects.TELEKINESIS, ModEffects.OVERCLOCKED_TELEKINESIS, ModPowers::grantTelekinesisOverclock)
            .build());
        registry.register(VPowerDefinition.builder("blood_control")
            .compoundV(1, ModEffects.BLOOD_CONTROL, ModPowers::giveBloodControlPower)
            .tempV(1, ModEffects.BLOOD_CONTROL, player -> giveTemporaryPower(player, ModEffects.BLOOD_CONTROL, true))
            .build());
        // The Temp V entry for heat vision grants GOLDEN_HEAT_VISION rather than HEAT_VISION. A
        // temporary dose therefore yields the golden variant, while Compound V yields the plain
        // one.
        registry.register(VPowerDefinition.builder("heat_vision")
            .compoundV(1, ModEffects.HEAT_VISION, ModPowers::giveHeatVisionPower)
            .tempV(1, ModEffects.GOLDEN_HEAT_VISION, player -> giveTemporaryPower(player, ModEffects.GOLDEN_HEAT_VISION, true))
            .build());
        // Water life uses its own temporary grant, which hides particles and seeds the reputation
        // state just as the permanent grant does.
        registry.register(VPowerDefinition.builder("water_life")
            .compoundV(1, ModEffects.WATER_LIFE, ModPowers::giveWaterLifePower)
            .tempV(1, ModEffects.WATER_LIFE, ModPowers::giveTemporaryWaterLifePower)
            .build());
        registry.register(VPowerDefinition.builder("flight")
            .compoundV(1, ModEffects.FLIGHT, ModPowers::giveFlightPower)
            .tempV(1, ModEffects.FLIGHT, player -> giveTemporaryPower(player, ModEffects.FLIGHT, true))
            .build());
        registry.register(VPowerDefinition.builder("starlight")
            .compoundV(1, ModEffects.STARLIGHT, ModPowers::giveStarlightPower)
            .tempV(1, ModEffects.STARLIGHT, player -> giveTemporaryPower(player, ModEffects.STARLIGHT, true))
            .build());
        registry.register(VPowerDefinition.builder("teleportation")
            .compoundV(1, ModEffects.HUGHIE_TELEPORT, ModPowers::giveTeleportationPower)
            .tempV(1, ModEffects.HUGHIE_TELEPORT, player -> giveTemporaryPower(player, ModEffects.HUGHIE_TELEPORT, true))
            .build());
        registry.register(VPowerDefinition.builder("cryo")
            .compoundV(1, ModEffects.CRYO, ModPowers::giveCryoPower)
            .tempV(1, ModEffects.CRYO, player -> giveTemporaryPower(player, ModEffects.CRYO, true))
            .build());
        registry.register(VPowerDefinition.builder("volatile")
            .compoundV(1, ModEffects.VOLATILE, ModPowers::giveVolatilePower)
            .build());
        registry.register(VPowerDefinition.builder("termite")
            .compoundV(1, ModEffects.TERMITE, ModPowers::giveTermitePower)
            .tempV(1, ModEffects.TERMITE, player -> giveTemporaryPower(player, ModEffects.TERMITE, true))
            .build());
        registry.register(VPowerDefinition.builder("resonance")
            .compoundV(1, ModEffects.RESONANCE, ModPowers::giveResonancePower)
            .tempV(1, ModEffects.RESONANCE, player -> giveTemporaryPower(player, ModEffects.RESONANCE, true))
            .build());
        registry.register(VPowerDefinition.builder("kinetic")
            .compoundV(1, ModEffects.KINETIC, ModPowers::giveKineticPower)
            .tempV(1, ModEffects.KINETIC, player -> giveTemporaryPower(player, ModEffects.KINETIC, true))
            .build());
        registry.register(VPowerDefinition.builder("splinter")
            .compoundV(1, ModEffects.SPLINTER, ModPowers::giveSplinterPower)
            .build());
        // Mutation ids differ from some of the holders they grant: graviton gives ABSORBATION and
        // phantom gives CHIMERA. The string after the effect becomes the key in the
        // compoundvmod.mutation.<key>.* messages, and true asks for the guide lines.
        registry.register(VPowerDefinition.builder("graviton")
            .mutation(1, ModEffects.ABSORBATION, "graviton", true, ModPowers::giveAbsorbationMutation)
            .build());
        registry.register(VPowerDefinition.builder("ink")
            .mutation(1, ModEffects.INK, "ink", true, ModPowers::giveInkMutation)
            .build());
        registry.register(VPowerDefinition.builder("phantom")
            .mutation(1, ModEffects.CHIMERA, "phantom", true, ModPowers::giveChimeraMutation)
            .build());
        registry.register(VPowerDefinition.builder("bone_control")
            .mutation(1, ModEffects.BONE_CONTROL, "bone_control", true, ModPowers::giveBoneControlMutation)
            .build());
        registry.register(VPowerDefinition.builder("conduit")
            .mutation(1, ModEffects.CONDUIT, "conduit", true, ModPowers::giveConduitMutation)
            .build());
        registry.register(VPowerDefinition.builder("weaver")
            .mutation(1, ModEffects.WEAVER, "weaver", true, ModPowers::giveWeaverMutation)
            .build());
        registry.register(VPowerDefinition.builder("verdant")
            .mutation(1, ModEffects.VERDANT, "verdant", true, ModPowers::giveVerdantMutation)
            .build());
        registry.register(VPowerDefinition.builder("homelander")
            .legendary(1, ModEffects.HOMELANDER, player -> giveHomelanderStrain(player, true))
            .build());
        registry.register(VPowerDefinition.builder("stormfront")
            .legendary(1, ModEffects.STORMFRONT, player -> giveStormfrontStrain(player, true))
            .build());
        registry.register(VPowerDefinition.builder("telepath")
            .legendary(1, ModEffects.TELEPATH, player -> giveTelepathStrain(player, true))
            .build());
        registry.register(VPowerDefinition.builder("radioactive")
            .legendary(1, ModEffects.RADIOACTIVE, player -> giveRadioactiveStrain(player, true))
            .build());
        registry.register(VPowerDefinition.builder("immortal")
            .legendary(1, ModEffects.IMMORTAL, player -> giveImmortalStrain(player, true))
            .build());
        registry.register(VPowerDefinition.builder("chronos")
            .legendary(1, ModEffects.CHRONOS, player -> giveChronosStrain(player, true))
            .build());
        // Midas sits in the Compound V pool, not the legendary pool, although it is placed among
        // the strains here.
        registry.register(VPowerDefinition.builder("midas")
            .compoundV(1, ModEffects.MIDAS, ModPowers::giveMidasPower)
            .build());
        registry.register(VPowerDefinition.builder("vessel")
            .legendary(1, ModEffects.VESSEL, player -> giveVesselStrain(player, true))
            .build());
        return registry;
    }

    /**
     * Adds a definition to the shared registry after class load and passes back what the registry
     * returns. Definitions added this way take part in later rolls, identity lookups and restores.
     */
    public static VPowerDefinition registerPowerDefinition(VPowerDefinition definition) {
        return POWER_REGISTRY.register(definition);
    }

    public static List<VPowerDefinition> powerDefinitions() {
        return POWER_REGISTRY.definitions();
    }

    public static Optional<VPowerDefinition> powerDefinition(String id) {
        return POWER_REGISTRY.definition(id);
    }

    public static List<VPowerDefinition> powerDefinitions(VPowerPool pool) {
        return POWER_REGISTRY.definitions(pool);
    }

    public static int powerPoolWeight(VPowerPool pool) {
        return POWER_REGISTRY.totalWeight(pool);
    }

    /**
     * Must run once at start-up. It installs the end-of-tick hook that advances delayed Pure V
     * rolls. It also empties pending rolls when the server stops, so UUIDs from one server run
     * never carry into the next in the same process.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(ModPowers::tickPureVChoices);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PURE_V_ROLL_TICKS.clear());
    }

    /**
     * Checks run in this order: a Blood Path rejection wins, then an active timed power blocks,
     * then an existing permanent power blocks. Only after that is the Compound V pool rolled. A
     * grant is recorded under the definition id, announced with the entry's effect name and
     * followed by a progression update. Returns false on every block and when no enabled power
     * remains.
     */
    public static boolean giveRandomCompoundVPower(ServerPlayer player) {
        if (rejectForBloodPath(player)) return false;
        if (hasAnyTempVPower(player)) {
            player.sendSystemMessage(Component.translatable("compoundvmod.power.compound_v.blocked_temp"), true);
            return false;
        }
        if (hasAnyPermanentVPower(player)) {
            player.sendSystemMessage(Component.translatable("compoundvmod.power.compound_v.already_has_v"), true);
            return false;
        }
        // The roll uses the player's own random source and skips definitions the config disables.
        // orElse(null) turns an empty pool into the no-enabled-power message.
        VPowerRegistry.Selection selection = rollEnabled(VPowerPool.COMPOUND_V, player).orElse(null);
        if (selection == null) {
            noEnabledPower(player);
            return false;
        }
        // The Compound V grant callbacks return silently when hasAnyCompoundVPower is already
        // true, so this step depends on the permanent-power check above having passed.
        selection.entry().grant(player);
        UniversalVSystem.recordPlayerGrant(player, selection.definition().id());
        sendPowerUsed(player, "compound_v", selection.entry().effect());
        PowerProgression.onPowerGranted(player);
        return true;
    }

    /**
     * The counter becomes doses = stored + 1 before anything is granted, so the mutation check
     * sees the dose being taken now. Example with mutationStartDoses 3: stored 2 gives doses 3,
     * which may mutate. If it does not, a normal Temp V power is granted, 3 is stored, and the
     * rejecting message replaces the burning one.
     */
    public static boolean giveRandomTempPower(ServerPlayer player) {
        if (rejectForBloodPath(player)) return false;
        if (hasAnyPermanentVPower(player)) {
            player.sendSystemMessage(Component.translatable("compoundvmod.power.temp_v.blocked_v"), true);
            return false;
        }
        if (hasAnyTempVPower(player)) {
            player.sendSystemMessage(Component.translatable("compoundvmod.power.temp_v.already_active"), true);
            return false;
        }
        CompoundvPlayerData data = CompoundvPlayerData.get(player);
        int doses = data.getTempVDoses(player) + 1;
        // A successful mutation resets the dose counter itself, so this path returns without
        // storing doses.
        if (tryTempVMutation(player, doses)) {
            return true;
        }
        VPowerRegistry.Selection selection = rollEnabled(VPowerPool.TEMP_V, player).orElse(null);
        if (selection == null) {
            noEnabledPower(player);
            return false;
        }
        selection.entry().grant(player);
        // Doses are saved only after a grant succeeds, so a blocked attempt or an empty pool never
        // counts as a dose.
        data.setTempVDoses(player, doses);
        sendPowerUsed(player, "temp_v", selection.entry().effect());
        if (doses >= ModConfig.get().mutationStartDoses()) {
            player.sendSystemMessage(Component.translatable("compoundvmod.power.temp_v.rejecting"), true);
        } else {
            player.sendSystemMessage(Component.translatable("compoundvmod.power.temp_v.burning"), true);
        }
        return true;
    }

    private static void giveTemporaryPower(ServerPlayer player, Holder<MobEffect> effect, boolean showParticles) {
        player.addEffect(new MobEffectInstance(effect, ModConfig.get().tempVDurationTicks(), 0, false, showParticles, false));
    }

    private static void giveTemporaryWaterLifePower(ServerPlayer player) {
        giveTemporaryPower(player, ModEffects.WATER_LIFE, false);
        WaterLifePowerHandler.initializeReputation(player);
    }

    /**
     * Chance starts at 0.25 and climbs 0.20 per dose past the start threshold, capped at 0.85. It
     * becomes 1.0 once doses reach the force threshold. Example with start 3 and force 7: doses 3
     * gives 0.25, 4 gives 0.45, 5 gives 0.65, 6 gives 0.85 and 7 is forced. Below the start it
     * returns false at once, with no message.
     */
    private static boolean tryTempVMutation(ServerPlayer player, int doses) {
        int mutationStart = ModConfig.get().mutationStartDoses();
        int mutationForce = ModConfig.get().mutationForceDoses();
        if (doses < mutationStart) return false;
        boolean forced = doses >= mutationForce;
        float chance = forced ? 1.0F : Math.min(0.85F, 0.25F + 0.20F * (doses - mutationStart));
        // nextFloat lies in [0, 1), so the mutation goes ahead when the draw is at or below the
        // chance. A miss warns the player with the dose count and lets the caller grant a normal
        // Temp V power.
        if (!forced && player.getRandom().nextFloat() > chance) {
            player.sendSystemMessage(Component.translatable("compoundvmod.power.temp_v.mutation_risk", doses), true);
            return false;
        }
        VPowerRegistry.Selection selection = rollEnabled(VPowerPool.MUTATION, player).orElse(null);
        // An empty mutation pool, such as every mutation disabled in config, falls back to a
        // normal Temp V grant in the caller, and the dose count keeps rising.
        if (selection == null) return false;
        // Timed V effects and the related handler state are cleared before the permanent mutation
        // effect is added.
        clearTempVPowers(player);
        selection.entry().grant(player);
        UniversalVSystem.recordPlayerMutation(player, selection.definition().id(), 1);
        // Mutation definitions must carry announcement metadata. This lookup runs after the grant
        // and the record, so a definition without it throws with the effect already applied and
        // the dose counter not yet reset.
        VPowerDefinition.MutationAnnouncement announcement = selection.definition().mutationAnnouncement()
            .orElseThrow(() -> new IllegalStateException("Mutation definition has no announcement metadata: "
                + selection.definition().id()));
        announceTempVMutation(player, announcement.key(), announcement.hasGuide());
        CompoundvPlayerData.get(player).setTempVDoses(player, 0);
        PowerProgression.onPowerGranted(player);
        return true;
    }

    /**
     * Sends title and subtitle from compoundvmod.mutation.<key>., plus the guide and keys lines
     * when hasGuide is set. For key "ink" the first line is compoundvmod.mutation.ink.title. The
     * true overlay flag sends each line to the action bar.
     */
    private static void announceTempVMutation(ServerPlayer player, String key, boolean hasGuide) {
        String prefix = "compoundvmod.mutation." + key + ".";
        player.sendSystemMessage(ModTranslations.message(prefix + "title"), true);
        player.sendSystemMessage(ModTranslations.message(prefix + "subtitle"), true);
        if (hasGuide) {
            player.sendSystemMessage(ModTranslations.message(prefix + "guide"), true);
            player.sendSystemMessage(ModTranslations.message(prefix + "keys"), true);
        }
    }

    /**
     * Immediate Pure V. After the Blood Path and timed-power checks, it cancels any pending
     * delayed roll and prefers upgrading the held power over rolling a legendary strain. An
     * already overclocked player also takes the overclock branch: they get the "already" message
     * and the beacon sound, and the call returns true. A failed legendary roll returns false after
     * the roll message was shown.
     */
    public static boolean startPureVChoice(ServerPlayer player) {
        if (rejectForBloodPath(player)) return false;
        if (hasAnyTempVPower(player)) {
            player.sendSystemMessage(Component.translatable("compoundvmod.pure_v.blocked_temp")
                .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // Cancelling first stops a delayed roll from resolving later on top of this immediate
        // result.
        PURE_V_ROLL_TICKS.remove(player.getUUID());
        if (overclockCurrentPower(player)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.75F, 1.3F);
            return true;
        }
        player.sendSystemMessage(Component.translatable("compoundvmod.pure_v.special.roll")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        if (!grantLegendaryPureV(player)) return false;
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.95F, 0.75F);
        return true;
    }

    /**
     * Walks only the definitions that have an overclock option, which orElseThrow relies on.
     * Holding the upgraded effect counts as handled. Holding the base effect, of any duration,
     * runs the overclock grant and records the id with the :overclocked suffix. Returns false when
     * the player holds neither, which sends callers on to the legendary roll.
     */
    private static boolean overclockCurrentPower(ServerPlayer player) {
        for (VPowerDefinition definition : POWER_REGISTRY.overclockableDefinitions()) {
            VPowerDefinition.OverclockOption option = definition.overclockOption().orElseThrow();
            if (player.hasEffect(option.upgradedEffect())) {
                player.sendSystemMessage(Component.translatable("compoundvmod.pure_v.overclock.already")
                    .withStyle(ChatFormatting.GRAY), true);
                return true;
            }
            if (player.hasEffect(option.baseEffect())) {
                option.grant(player);
                UniversalVSystem.recordPlayerGrant(player, overclockedPowerId(definition.id()));
                return true;
            }
        }
        return false;
    }

    private static void grantSpeedsterOverclock(ServerPlayer player) {
        player.removeEffect(ModEffects.SPEEDSTER);
        player.addEffect(new MobEffectInstance(ModEffects.OVERCLOCKED_SPEEDSTER, -1, 0, false, true, false));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 700, 2, false, true, false));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 500, 0, false, true, false));
        sendPowerUsedKey(player, "pure_v", "effect.compoundvmod.overclocked_speedster");
        player.sendSystemMessage(Component.translatable("compoundvmod.pure_v.overclock.speedster")
            .withStyle(ChatFormatting.AQUA), true);
    }

    private static void grantTelekinesisOverclock(ServerPlayer player) {
        player.removeEffect(ModEffects.TELEKINESIS);
        player.removeEffect(ModEffects.OVERCLOCKED_TELEKINESIS);
        player.addEffect(new MobEffectInstance(ModEffects.OVERCLOCKED_TELEKINESIS, -1, 0, false, true, false));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 600, 0, false, true, false));
        sendPowerUsedKey(player, "pure_v", "effect.compoundvmod.overclocked_telekinesis");
        player.sendSystemMessage(Component.translatable("compoundvmod.pure_v.overclock.telekinesis")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Delayed Pure V. Starts a countdown of pureVChoiceTicks that tickPureVRolls resolves later. A
     * second call while one is pending only repeats the heartbeat message and returns false, so
     * the timer is never restarted.
     */
    public static boolean startPureVLegendaryRoll(ServerPlayer player) {
        if (rejectForBloodPath(player)) return false;
        if (hasAnyTempVPower(player)) {
            player.sendSystemMessage(Component.translatable("compoundvmod.pure_v.blocked_temp")
                .withStyle(ChatFormatting.RED), true);
            return false;
        }
        UUID id = player.getUUID();
        if (PURE_V_ROLL_TICKS.containsKey(id)) {
            player.sendSystemMessage(Component.translatable("compoundvmod.pure_v.heartbeat")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
            return false;
        }
        PURE_V_ROLL_TICKS.put(id, ModConfig.get().pureVChoiceTicks());
        player.sendSystemMessage(Component.translatable("compoundvmod.pure_v.heartbeat")
            .withStyle(ChatFormatting.DARK_PURPLE), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0F, 0.75F);
        return true;
    }

    /**
     * Every V power and its handler state are wiped before the strain is granted, so the legendary
     * replaces whatever the player held. Nothing is cleared when the pool is empty. No
     * sendPowerUsed message is sent here; the strain methods send their own.
     */
    private static boolean grantLegendaryPureV(ServerPlayer player) {
        VPowerRegistry.Selection selection = rollEnabled(VPowerPool.LEGENDARY, player).orElse(null);
        if (selection == null) {
            noEnabledPower(player);
            return false;
        }
        clearAllVPowers(player);
        selection.entry().grant(player);
        UniversalVSystem.recordPlayerGrant(player, selection.definition().id());
        return true;
    }

    private static void tickPureVChoices(MinecraftServer server) {
        tickPureVRolls(server);
    }

    /**
     * Runs at the end of every server tick. It iterates a copy of the keys because entries are
     * removed and replaced inside the loop. Each pass lowers a countdown by one. A player who
     * left, or who now falls under Blood Path rejection, loses the roll; otherwise the roll
     * resolves on the tick the count reaches zero.
     */
    private static void tickPureVRolls(MinecraftServer server) {
        if (PURE_V_ROLL_TICKS.isEmpty()) return;
        for (UUID id : List.copyOf(PURE_V_ROLL_TICKS.keySet())) {
            int ticks = PURE_V_ROLL_TICKS.getOrDefault(id, 0) - 1;
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                PURE_V_ROLL_TICKS.remove(id);
                continue;
            }
            if (BloodPathHandler.rejectsCompoundV(player)) {
                PURE_V_ROLL_TICKS.remove(id);
                BloodPathHandler.rejectCompoundV(player);
                continue;
            }
            // Every 14 ticks while counting, a heartbeat plays with pitch rising from 0.65 toward
            // 1.73 as time runs out. Darkness for 35 ticks keeps the screen dim across the gap to
            // the next pulse. Example with 140 total ticks: at 70 left, progress is 0.5 and pitch
            // is 0.65 + 0.54 = 1.19.
            if (ticks > 0) {
                PURE_V_ROLL_TICKS.put(id, ticks);
                if (ticks % 14 == 0) {
                    int totalTicks = ModConfig.get().pureVChoiceTicks();
                    // Math.max guards against a configured total of zero. Math.min keeps progress
                    // at or above zero if the total was lowered below a count already running.
                    float progress = 1.0F - Math.min(1.0F, (float) ticks / Math.max(1, totalTicks));
                    float pitch = 0.65F + progress * 1.08F;
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.15F, pitch);
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 35, 0, false, false, true));
                }
                continue;
            }
            // The entry is removed before resolving, so each roll fires once. A configured count
            // of zero or less resolves on the first tick.
            PURE_V_ROLL_TICKS.remove(id);
            resolvePureVLegendaryRoll(player);
        }
    }

    /**
     * Gives the same outcome as the second half of startPureVChoice: an overclock when the player
     * holds an overclockable power, otherwise a legendary strain with its roll message and sound.
     */
    private static void resolvePureVLegendaryRoll(ServerPlayer player) {
        if (overclockCurrentPower(player)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.75F, 1.3F);
            return;
        }
        player.sendSystemMessage(Component.translatable("compoundvmod.pure_v.special.roll")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        if (!grantLegendaryPureV(player)) return;
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.95F, 0.75F);
    }

    /**
     * Rolls only definitions that the config enables, looked up by definition id.
     */
    private static Optional<VPowerRegistry.Selection> rollEnabled(VPowerPool pool, ServerPlayer player) {
        return POWER_REGISTRY.tryRoll(pool, player.getRandom(), definition -> ModConfig.get().isPowerEnabled(definition.id()));
    }

    /**
     * Also skips any definition whose entry in this pool grants excludedEffect, compared by holder
     * reference. Definitions with no entry in the pool are skipped too.
     */
    static Optional<VPowerRegistry.Selection> rollEnabledPower(VPowerPool pool, ServerPlayer player, Holder<MobEffect> excludedEffect) {
        return POWER_REGISTRY.tryRoll(pool, player.getRandom(), definition -> {
            if (!ModConfig.get().isPowerEnabled(definition.id())) return false;
            VPowerDefinition.PoolEntry entry = definition.poolEntry(pool).orElse(null);
            return entry != null && entry.effect() != excludedEffect;
        });
    }

    /**
     * When the player's Blood Path refuses Compound V, sends the rejection and returns true.
     * Callers then stop before any roll or state change.
     */
    private static boolean rejectForBloodPath(ServerPlayer player) {
        if (!BloodPathHandler.rejectsCompoundV(player)) return false;
        BloodPathHandler.rejectCompoundV(player);
        return true;
    }

    private static void noEnabledPower(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("compoundvmod.config.no_enabled_power")
            .withStyle(ChatFormatting.RED), true);
    }

    /**
     * The single-argument strain overloads pass forcedEvolution true, which selects the
     * compoundvmod.pure_v.special.* message; false selects compoundvmod.pure_v.strain.*.
     */
    public static void giveTelepathStrain(ServerPlayer player) {
        giveTelepathStrain(player, true);
    }

    /**
     * Each strain method follows the same order: clear every V power and its handler state, remove
     * the strain's placeholder effects where it has any, add the strain as an infinite effect,
     * update progression, then send the message.
     */
    public static void giveTelepathStrain(ServerPlayer player, boolean forcedEvolution) {
        clearAllVPowers(player);
        clearTelepathLegacyPlaceholders(player);
        player.addEffect(new MobEffectInstance(ModEffects.TELEPATH, -1, 0, false, true, false));
        PowerProgression.onPowerGranted(player);
        player.sendSystemMessage(Component.translatable(forcedEvolution
            ? "compoundvmod.pure_v.special.telepath" : "compoundvmod.pure_v.strain.telepath")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Removes vanilla Night Vision, Resistance and Absorption whatever their source, so potion or
     * beacon instances of those go too.
     */
    private static void clearTelepathLegacyPlaceholders(ServerPlayer player) {
        player.removeEffect(MobEffects.NIGHT_VISION);
        player.removeEffect(MobEffects.RESISTANCE);
        player.removeEffect(MobEffects.ABSORPTION);
    }

    public static void giveStormfrontStrain(ServerPlayer player) {
        giveStormfrontStrain(player, true);
    }

    public static void giveStormfrontStrain(ServerPlayer player, boolean forcedEvolution) {
        clearAllVPowers(player);
        clearStormfrontLegacyPlaceholders(player);
        player.addEffect(new MobEffectInstance(ModEffects.STORMFRONT, -1, 0, false, true, false));
        PowerProgression.onPowerGranted(player);
        player.sendSystemMessage(Component.translatable(forcedEvolution
            ? "compoundvmod.pure_v.special.stormfront" : "compoundvmod.pure_v.strain.stormfront")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Besides vanilla Resistance and Absorption, this removes the Starlight and Speedster V
     * effects by name.
     */
    private static void clearStormfrontLegacyPlaceholders(ServerPlayer player) {
        player.removeEffect(ModEffects.STARLIGHT);
        player.removeEffect(ModEffects.SPEEDSTER);
        player.removeEffect(MobEffects.RESISTANCE);
        player.removeEffect(MobEffects.ABSORPTION);
    }

    public static void giveRadioactiveStrain(ServerPlayer player) {
        giveRadioactiveStrain(player, true);
    }

    public static void giveRadioactiveStrain(ServerPlayer player, boolean forcedEvolution) {
        clearAllVPowers(player);
        clearRadioactiveLegacyPlaceholders(player);
        player.addEffect(new MobEffectInstance(ModEffects.RADIOACTIVE, -1, 0, false, true, false));
        PowerProgression.onPowerGranted(player);
        player.sendSystemMessage(Component.translatable(forcedEvolution
            ? "compoundvmod.pure_v.special.radioactive" : "compoundvmod.pure_v.strain.radioactive")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Removes vanilla Strength, Resistance and Absorption of any source before the strain is
     * added.
     */
    private static void clearRadioactiveLegacyPlaceholders(ServerPlayer player) {
        player.removeEffect(MobEffects.STRENGTH);
        player.removeEffect(MobEffects.RESISTANCE);
        player.removeEffect(MobEffects.ABSORPTION);
    }

    public static void giveImmortalStrain(ServerPlayer player) {
        giveImmortalStrain(player, true);
    }

    /**
     * After the strain and the progression update, grants a 600-tick (about 30-second) burst of
     * Regeneration II and Resistance II.
     */
    public static void giveImmortalStrain(ServerPlayer player, boolean forcedEvolution) {
        clearAllVPowers(player);
        player.addEffect(new MobEffectInstance(ModEffects.IMMORTAL, -1, 0, false, true, false));
        PowerProgression.onPowerGranted(player);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 1, false, true, false));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 600, 1, false, true, false));
        player.sendSystemMessage(Component.translatable(forcedEvolution
            ? "compoundvmod.pure_v.special.immortal" : "compoundvmod.pure_v.strain.immortal")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    public static void giveChronosStrain(ServerPlayer player) {
        giveChronosStrain(player, true);
    }

    /**
     * Follows the same sequence as the other strains without any placeholder removal. Its message
     * is styled gold rather than light purple.
     */
    public static void giveChronosStrain(ServerPlayer player, boolean forcedEvolution) {
        clearAllVPowers(player);
        player.addEffect(new MobEffectInstance(ModEffects.CHRONOS, -1, 0, false, true, false));
        PowerProgression.onPowerGranted(player);
        player.sendSystemMessage(Component.translatable(forcedEvolution
            ? "compoundvmod.pure_v.special.chronos" : "compoundvmod.pure_v.strain.chronos")
            .withStyle(ChatFormatting.GOLD), true);
    }

    public static void giveHomelanderStrain(ServerPlayer player) {
        giveHomelanderStrain(player, true);
    }

    /**
     * Also asks the client to play the obtain music after progression and before the message.
     */
    public static void giveHomelanderStrain(ServerPlayer player, boolean forcedEvolution) {
        clearAllVPowers(player);
        player.addEffect(new MobEffectInstance(ModEffects.HOMELANDER, -1, 0, false, true, false));
        PowerProgression.onPowerGranted(player);
        playHomelanderObtainMusic(player);
        player.sendSystemMessage(Component.translatable(forcedEvolution
            ? "compoundvmod.pure_v.special.homelander" : "compoundvmod.pure_v.strain.homelander")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    public static void giveVesselStrain(ServerPlayer player) {
        giveVesselStrain(player, true);
    }

    /**
     * VesselPowerHandler.initialize runs after the effect is in place and after progression is
     * updated.
     */
    public static void giveVesselStrain(ServerPlayer player, boolean forcedEvolution) {
        clearAllVPowers(player);
        player.addEffect(new MobEffectInstance(ModEffects.VESSEL, -1, 0, false, true, false));
        PowerProgression.onPowerGranted(player);
        VesselPowerHandler.initialize(player);
        player.sendSystemMessage(Component.translatable(forcedEvolution
            ? "compoundvmod.pure_v.special.vessel" : "compoundvmod.pure_v.strain.vessel")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Compound V grants add the effect as infinite at amplifier 0 with particles. They do nothing
     * when ModEffects reports any V power already present, and they never clear existing state.
     */
    public static void giveMidasPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.MIDAS, -1, 0, false, true, false));
    }

    /**
     * Returns the first permanent power in ALL_V_POWERS order, or null when there is none.
     */
    private static Holder<MobEffect> findPermanentVPower(ServerPlayer player) {
        List<Holder<MobEffect>> powers = activePermanentPowers(player);
        return powers.isEmpty() ? null : powers.get(0);
    }

    /**
     * A power counts as permanent only when its instance has infinite duration, so Temp V and
     * stolen copies are left out.
     */
    public static List<Holder<MobEffect>> activePermanentPowers(ServerPlayer player) {
        List<Holder<MobEffect>> powers = new ArrayList<>();
        for (Holder<MobEffect> effect : ALL_V_POWERS) {
            if (hasPermanentEffect(player, effect)) powers.add(effect);
        }
        return powers;
    }

    public static Holder<MobEffect> currentPermanentPower(ServerPlayer player) {
        return findPermanentVPower(player);
    }

    /**
     * Permanent powers come first, then timed ones. No effect appears twice, because each instance
     * is either infinite or finite.
     */
    public static List<Holder<MobEffect>> activeVPowers(ServerPlayer player) {
        List<Holder<MobEffect>> powers = new ArrayList<>(activePermanentPowers(player));
        for (Holder<MobEffect> effect : ALL_V_POWERS) {
            if (hasTempVEffect(player, effect)) {
                powers.add(effect);
            }
        }
        return powers;
    }

    /**
     * Prefers a permanent power and falls back to the first timed V effect in ALL_V_POWERS order.
     * Returns null when the player has neither.
     */
    public static Holder<MobEffect> currentVPower(ServerPlayer player) {
        Holder<MobEffect> permanent = findPermanentVPower(player);
        if (permanent != null) return permanent;
        for (Holder<MobEffect> effect : ALL_V_POWERS) {
            if (hasTempVEffect(player, effect)) {
                return effect;
            }
        }
        return null;
    }

    public static boolean isPermanentPower(ServerPlayer player, Holder<MobEffect> effect) {
        return hasPermanentEffect(player, effect);
    }

    /**
     * Sets the amplifier of an effect the player holds, or adds it as permanent. Example: an
     * infinite amplifier-2 effect asked for 1 is removed, then re-added infinite at 1. A 200-tick
     * amplifier-0 effect asked for 1 keeps its 200 ticks and its ambient, visible and icon flags.
     * current is read before any removal, so those values survive the remove step.
     */
    public static void applyLevelAmplifier(ServerPlayer player, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance current = player.getEffect(effect);
        // addEffect never lowers an amplifier, so a lower level replaces the effect outright.
        if (current != null && amplifier < current.getAmplifier()) {
            player.removeEffect(effect);
        }
        // A missing effect is added as permanent, so this can grant a power as well as retune one.
        if (current == null || current.isInfiniteDuration()) {
            applyPermanentAmplifier(player, effect, amplifier);
            return;
        }
        player.addEffect(new MobEffectInstance(effect, current.getDuration(), amplifier,
            current.isAmbient(), current.isVisible(), current.showIcon()));
    }

    public static String powerDisplayKey(Holder<MobEffect> effect) {
        return powerNameKey(effect);
    }

    /**
     * Adds the effect as infinite at the given amplifier. Water Life is the one effect added
     * without particles, matching its grant methods.
     */
    public static void applyPermanentAmplifier(ServerPlayer player, Holder<MobEffect> effect, int amplifier) {
        if (effect == ModEffects.WATER_LIFE) {
            player.addEffect(new MobEffectInstance(effect, -1, amplifier, false, false, false));
        } else {
            player.addEffect(new MobEffectInstance(effect, -1, amplifier, false, true, false));
        }
    }

    /**
     * canSend is true only when the client registered this payload type, so other clients are sent
     * nothing.
     */
    private static void playHomelanderObtainMusic(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, HomelanderMusicPayload.TYPE)) {
            ServerPlayNetworking.send(player, new HomelanderMusicPayload());
        }
    }

    /**
     * Handler state is cleared before any effect is removed. Then every effect in ALL_V_POWERS is
     * removed, whatever its duration. Splinter is cleared with false here, while removeStolenPower
     * clears it with true.
     */
    private static void clearAllVPowers(ServerPlayer player) {
        HomelanderPowerHandler.clear(player);
        TermitePowerHandler.clear(player);
        ResonancePowerHandler.clear(player);
        KineticPowerHandler.clear(player);
        WeaverPowerHandler.clear(player);
        VerdantPowerHandler.clear(player);
        SplinterPowerHandler.clear(player, false);
        MidasPowerHandler.clear(player);
        for (Holder<MobEffect> effect : ALL_V_POWERS) {
            player.removeEffect(effect);
        }
    }

    public static void clearTempV(ServerPlayer player) {
        clearTempVPowers(player);
    }

    public static void stripAllVPowers(ServerPlayer player) {
        clearAllVPowers(player);
    }

    /**
     * Resets the stored Temp V dose counter to zero, which restarts the climb toward the mutation
     * thresholds.
     */
    public static void resetTempVMutation(ServerPlayer player) {
        CompoundvPlayerData.get(player).setTempVDoses(player, 0);
    }

    /**
     * Clears Homelander, Resonance, Kinetic and Midas handler state whatever the player holds. It
     * then removes only V effects with finite duration and clears Termite state last. Permanent V
     * effects stay in place.
     */
    private static void clearTempVPowers(ServerPlayer player) {
        HomelanderPowerHandler.clear(player);
        ResonancePowerHandler.clear(player);
        KineticPowerHandler.clear(player);
        MidasPowerHandler.clear(player);
        for (Holder<MobEffect> effect : ALL_V_POWERS) {
            if (hasTempVEffect(player, effect)) {
                player.removeEffect(effect);
            }
        }
        TermitePowerHandler.clear(player);
    }

    /**
     * Finite duration is the only mark of a temporary power; the same effect with infinite
     * duration counts as permanent in hasPermanentEffect.
     */
    private static boolean hasTempVEffect(ServerPlayer player, Holder<MobEffect> effect) {
        MobEffectInstance instance = player.getEffect(effect);
        return instance != null && !instance.isInfiniteDuration();
    }

    /**
     * Any timed V effect counts, including a stolen copy whose effect is in ALL_V_POWERS. This
     * check blocks Compound V and Pure V and is checked by Temp V.
     */
    public static boolean hasAnyTempVPower(ServerPlayer player) {
        for (Holder<MobEffect> effect : ALL_V_POWERS) {
            if (hasTempVEffect(player, effect)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPermanentEffect(ServerPlayer player, Holder<MobEffect> effect) {
        MobEffectInstance instance = player.getEffect(effect);
        return instance != null && instance.isInfiniteDuration();
    }

    public static boolean hasAnyPermanentVPower(ServerPlayer player) {
        for (Holder<MobEffect> effect : ALL_V_POWERS) {
            if (hasPermanentEffect(player, effect)) {
                return true;
            }
        }
        return false;
    }

    public static Optional<String> currentPermanentPowerId(ServerPlayer player) {
        return currentPermanentPowerIdentity(player).map(PermanentPowerIdentity::id);
    }

    /**
     * Finds the first definition, in registry order, whose pool entry effect the player holds as
     * infinite. Reports its id and whether that entry came from the MUTATION pool. After a
     * definition's pool entries, its overclocked effect is checked and reported as id plus
     * :overclocked, never as a mutation. Because matching goes by effect, an infinite
     * GOLDEN_HEAT_VISION reports heat_vision.
     */
    public static Optional<PermanentPowerIdentity> currentPermanentPowerIdentity(ServerPlayer player) {
        for (VPowerDefinition definition : POWER_REGISTRY.definitions()) {
            for (Map.Entry<VPowerPool, VPowerDefinition.PoolEntry> poolEntry : definition.poolEntries().entrySet()) {
                VPowerDefinition.PoolEntry entry = poolEntry.getValue();
                if (hasPermanentEffect(player, entry.effect())) {
                    return Optional.of(new PermanentPowerIdentity(definition.id(), poolEntry.getKey() == VPowerPool.MUTATION));
                }
            }
            VPowerDefinition.OverclockOption overclock = definition.overclockOption().orElse(null);
            if (overclock != null && hasPermanentEffect(player, overclock.upgradedEffect())) {
                return Optional.of(new PermanentPowerIdentity(overclockedPowerId(definition.id()), false));
            }
        }
        return Optional.empty();
    }

    /**
     * Re-applies the stored permanent power when the player holds none, and returns whether the
     * player ends up holding one. Missing data returns false. A player never exposed, or already
     * holding a permanent power, gets nothing applied and only the current state reported.
     * Restored effects always get amplifier 0.
     */
    public static boolean restorePermanentPower(ServerPlayer player, CompoundVData data) {
        if (data == null || !data.vExposed() || hasAnyPermanentVPower(player)) {
            return data != null && hasAnyPermanentVPower(player);
        }
        if (data.hasPower()) {
            String storedId = data.power();
            // Example: "speedster:overclocked" strips to "speedster" and restores
            // OVERCLOCKED_SPEEDSTER. An id whose base has no overclock option restores nothing and
            // returns false.
            if (storedId.endsWith(OVERCLOCKED_POWER_SUFFIX)) {
                String baseId = storedId.substring(0, storedId.length() - OVERCLOCKED_POWER_SUFFIX.length());
                VPowerDefinition definition = POWER_REGISTRY.definition(baseId).orElse(null);
                VPowerDefinition.OverclockOption overclock = definition == null ? null : definition.overclockOption().orElse(null);
                if (overclock == null) return false;
                applyPermanentAmplifier(player, overclock.upgradedEffect(), 0);
                return true;
            }
            VPowerDefinition definition = POWER_REGISTRY.definition(storedId).orElse(null);
            if (definition == null) return false;
            // The stored id is looked up in the Compound V pool first, then the legendary pool. A
            // known id with neither entry falls through to the mutation check below, while an
            // unknown id returns false before reaching it.
            VPowerDefinition.PoolEntry entry = definition.poolEntry(VPowerPool.COMPOUND_V).orElseGet(
                () -> definition.poolEntry(VPowerPool.LEGENDARY).orElse(null));
            if (entry != null) {
                applyPermanentAmplifier(player, entry.effect(), 0);
                return true;
            }
        }
        // The mutation id is stored separately and restored from its MUTATION pool entry.
        if (data.hasMutation()) {
            VPowerDefinition definition = POWER_REGISTRY.definition(data.mutation()).orElse(null);
            VPowerDefinition.PoolEntry entry = definition == null ? null : definition.poolEntry(VPowerPool.MUTATION).orElse(null);
            if (entry == null) return false;
            applyPermanentAmplifier(player, entry.effect(), 0);
            return true;
        }
        return false;
    }

    private static String overclockedPowerId(String definitionId) {
        return definitionId + OVERCLOCKED_POWER_SUFFIX;
    }

    /**
     * id is a definition id or its :overclocked form. mutation is true only when the match came
     * from a MUTATION pool entry.
     */
    public record PermanentPowerIdentity(String id, boolean mutation) {
    }

    public static void giveSpeedsterPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.SPEEDSTER, -1, 0, false, true, false));
    }

    public static void giveRegenarationPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.REGENARATION, -1, 0, false, true, false));
    }

    public static void giveTelekinesisPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.TELEKINESIS, -1, 0, false, true, false));
    }

    public static void giveBloodControlPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.BLOOD_CONTROL, -1, 0, false, true, false));
    }

    public static void giveHeatVisionPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.HEAT_VISION, -1, 0, false, true, false));
    }
    
    /**
     * Water Life is added without particles and starts its reputation state, the same seeding its
     * temporary form performs.
     */
    public static void giveWaterLifePower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.WATER_LIFE, -1, 0, false, false, false));
        WaterLifePowerHandler.initializeReputation(player);
    }

    public static void giveFlightPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.FLIGHT, -1, 0, false, true, false));
    }

    public static void giveStarlightPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.STARLIGHT, -1, 0, false, true, false));
    }

    public static void giveInkPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.INK, -1, 0, false, true, false));
    }

    public static void giveTeleportationPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.HUGHIE_TELEPORT, -1, 0, false, true, false));
    }

    public static void giveCryoPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.CRYO, -1, 0, false, true, false));
    }

    public static void giveVolatilePower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.VOLATILE, -1, 0, false, true, false));
        VolatilePowerHandler.initialize(player);
    }

    public static void giveTermitePower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.TERMITE, -1, 0, false, true, false));
    }

    public static void giveResonancePower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.RESONANCE, -1, 0, false, true, false));
        ResonancePowerHandler.grantStartingEcho(player);
    }

    public static void giveKineticPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.KINETIC, -1, 0, false, true, false));
    }

    public static void giveSplinterPower(ServerPlayer player) {
        if (hasAnyCompoundVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.SPLINTER, -1, 0, false, true, false));
    }

    /**
     * Mutation grants check only for permanent powers, so an active timed power does not stop
     * them. They add an infinite amplifier-0 effect, and some also seed their handler's starting
     * resource.
     */
    public static void giveAbsorbationMutation(ServerPlayer player) {
        if (hasAnyPermanentVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.ABSORBATION, -1, 0, false, true, false));
        GravitonPowerHandler.grantStartingMass(player);
    }

    public static void giveInkMutation(ServerPlayer player) {
        if (hasAnyPermanentVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.INK, -1, 0, false, true, false));
    }

    public static void giveChimeraMutation(ServerPlayer player) {
        if (hasAnyPermanentVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.CHIMERA, -1, 0, false, true, false));
    }

    public static void giveBoneControlMutation(ServerPlayer player) {
        if (hasAnyPermanentVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.BONE_CONTROL, -1, 0, false, true, false));
    }

    public static void giveConduitMutation(ServerPlayer player) {
        if (hasAnyPermanentVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.CONDUIT, -1, 0, false, true, false));
    }

    public static void giveWeaverMutation(ServerPlayer player) {
        if (hasAnyPermanentVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.WEAVER, -1, 0, false, true, false));
        WeaverPowerHandler.grantStartingSilk(player);
    }

    public static void giveVerdantMutation(ServerPlayer player) {
        if (hasAnyPermanentVPower(player)) return;
        player.addEffect(new MobEffectInstance(ModEffects.VERDANT, -1, 0, false, true, false));
        VerdantPowerHandler.grantStartingSap(player);
    }

    /**
     * Boolean form of tryStealVPowerDetailed; the steal, with its effect changes and messages,
     * happens either way.
     */
    public static boolean tryStealVPower(ServerPlayer thief, ServerPlayer victim) {
        return tryStealVPowerDetailed(thief, victim) != null;
    }

    /**
     * Takes the victim's highest-priority effect from STEALABLE_POWER_PRIORITY, of any duration,
     * and removes it from the victim outright. The thief gets a timed copy lasting
     * stolenPowerDurationTicks. Returns null, changing nothing, when the victim holds none. The
     * returned name is the English fallback from powerName, while both chat messages use the
     * translation key.
     */
    public static StolenPowerResult tryStealVPowerDetailed(ServerPlayer thief, ServerPlayer victim) {
        Holder<MobEffect> stolen = findStealablePower(victim);
        if (stolen == null) return null;

        String name = powerName(stolen);
        removeStolenPower(victim, stolen);
        grantStolenPowerCopy(thief, stolen);
        Component localizedName = Component.translatable(powerNameKey(stolen));
        thief.sendSystemMessage(Component.translatable("compoundvmod.power.mimicked_v", localizedName), true);
        victim.sendSystemMessage(Component.translatable("compoundvmod.power.mimicked_victim", localizedName), true);
        return new StolenPowerResult(stolen, name, ModConfig.get().stolenPowerDurationTicks());
    }

    /**
     * durationTicks is the configured steal duration read at steal time. The copy itself lasts at
     * least one tick, so the two differ when the config value is below one.
     */
    public record StolenPowerResult(Holder<MobEffect> effect, String name, int durationTicks) {
    }

    /**
     * Order decides what is taken when a victim holds several effects: the first one present wins.
     * So Golden Heat Vision beats Heat Vision, and overclocked forms beat their bases. Effects
     * absent from this list, such as VESSEL, can never be stolen.
     */
    private static final List<Holder<MobEffect>> STEALABLE_POWER_PRIORITY = List.of(
        ModEffects.GOLDEN_HEAT_VISION,
        ModEffects.HEAT_VISION,
        ModEffects.HOMELANDER,
        ModEffects.MIDAS,
        ModEffects.CHRONOS,
        ModEffects.IMMORTAL,
        ModEffects.HUGHIE_TELEPORT,
        ModEffects.TERMITE,
        ModEffects.RADIOACTIVE,
        ModEffects.STORMFRONT,
        ModEffects.TELEPATH,
        ModEffects.OVERCLOCKED_TELEKINESIS,
        ModEffects.TELEKINESIS,
        ModEffects.BLOOD_CONTROL,
        ModEffects.OVERCLOCKED_SPEEDSTER,
        ModEffects.SPEEDSTER,
        ModEffects.REGENARATION,
        ModEffects.WATER_LIFE,
        ModEffects.FLIGHT,
        ModEffects.STARLIGHT,
        ModEffects.CONDUIT,
        ModEffects.CRYO,
        ModEffects.RESONANCE,
        ModEffects.KINETIC,
        ModEffects.WEAVER,
        ModEffects.VERDANT,
        ModEffects.VOLATILE,
        ModEffects.SPLINTER,
        ModEffects.INK,
        ModEffects.ABSORBATION,
        ModEffects.CHIMERA,
        ModEffects.BONE_CONTROL
    );

    /**
     * Returns the first listed effect the entity has, of any duration, or null. It accepts any
     * LivingEntity, not just players.
     */
    public static Holder<MobEffect> findStealablePower(LivingEntity donor) {
        for (Holder<MobEffect> effect : STEALABLE_POWER_PRIORITY) {
            if (donor.hasEffect(effect)) return effect;
        }
        return null;
    }

    /**
     * Lists the registry paths of the stealable effects in priority order. The path regenaration
     * is reported as regeneration, effects without a registry key are dropped, and repeats
     * collapse.
     */
    public static List<String> stealablePowerIds() {
        return STEALABLE_POWER_PRIORITY.stream()
            .map(effect -> BuiltInRegistries.MOB_EFFECT.getKey(effect.value()))
            .filter(Objects::nonNull)
            .map(id -> "regenaration".equals(id.getPath()) ? "regeneration" : id.getPath())
            .distinct()
            .toList();
    }

    /**
     * Normalizes the request by trimming, lower-casing with the root locale and turning hyphens
     * and spaces into underscores, so " Heat-Vision " becomes heat_vision, then matches it against
     * registry paths. The extra check lets regeneration resolve to REGENARATION, so both spellings
     * work. Null or blank input yields empty.
     */
    public static Optional<Holder<MobEffect>> stealablePowerById(String requestedId) {
        if (requestedId == null || requestedId.isBlank()) return Optional.empty();
        String normalized = requestedId.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (Holder<MobEffect> effect : STEALABLE_POWER_PRIORITY) {
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
            if (id != null && id.getPath().equals(normalized)) {
                return Optional.of(effect);
            }
        }
        if ("regeneration".equals(normalized)) {
            return Optional.of(ModEffects.REGENARATION);
        }
        return Optional.empty();
    }

    /**
     * A stolen Splinter has its handler state cleared with true before the effect is removed; any
     * other effect is just removed.
     */
    private static void removeStolenPower(ServerPlayer victim, Holder<MobEffect> effect) {
        if (effect == ModEffects.SPLINTER) {
            SplinterPowerHandler.clear(victim, true);
        }
        victim.removeEffect(effect);
    }

    private static void grantStolenPowerCopy(ServerPlayer thief, Holder<MobEffect> effect) {
        applyStolenPowerCopy(thief, effect, ModConfig.get().stolenPowerDurationTicks());
    }

    /**
     * fresh is read before begin marks the effect as stolen, so the stolen overrides apply only to
     * the first copy, and stealing the same effect again just refreshes the duration. Math.max
     * keeps the copy at least one tick long and finite; -1 would make it infinite and count as
     * permanent. A null thief or effect is ignored.
     */
    public static void applyStolenPowerCopy(ServerPlayer thief, Holder<MobEffect> effect, int ticks) {
        if (thief == null || effect == null) return;
        boolean fresh = !StolenPowerState.isStolen(thief, effect);
        StolenPowerState.begin(thief, effect);
        thief.addEffect(new MobEffectInstance(effect, Math.max(1, ticks), 0, false, true, false));
        if (fresh) StolenPowerOverrides.applyStolen(thief, effect);
        PowerProgression.syncNow(thief);
    }

    /**
     * With a null effect, the thief's recorded stolen power is used, looked up before
     * StolenPowerState.end is called. If neither yields an effect, only the state ends and
     * progression syncs.
     */
    public static void endStolenPowerCopy(ServerPlayer thief, Holder<MobEffect> effect) {
        if (thief == null) return;
        Holder<MobEffect> worn = effect != null ? effect : StolenPowerState.stolenPower(thief);
        StolenPowerState.end(thief);
        if (worn != null) {
            thief.removeEffect(worn);
            StolenPowerOverrides.applyReturned(thief, worn);
        }
        PowerProgression.syncNow(thief);
    }

    /**
     * English names returned in StolenPowerResult. Holders are compared by reference, so any
     * effect not listed here yields Unknown V. Player-facing messages use powerNameKey instead.
     */
    private static String powerName(Holder<MobEffect> effect) {
        if (effect == ModEffects.SPEEDSTER) return "Speedster";
        if (effect == ModEffects.OVERCLOCKED_SPEEDSTER) return "Overclocked Speedster";
        if (effect == ModEffects.REGENARATION) return "Regeneration";
        if (effect == ModEffects.TELEKINESIS) return "Telekinesis";
        if (effect == ModEffects.OVERCLOCKED_TELEKINESIS) return "Overclocked Telekinesis";
        if (effect == ModEffects.TELEPATH) return "Godolkin Telepath";
        if (effect == ModEffects.RADIOACTIVE) return "Radioactive Strain";
        if (effect == ModEffects.STORMFRONT) return "Stormfront Strain";
        if (effect == ModEffects.BLOOD_CONTROL) return "Blood Control";
        if (effect == ModEffects.HEAT_VISION) return "Heat Vision";
        if (effect == ModEffects.GOLDEN_HEAT_VISION) return "Golden Heat Vision";
        if (effect == ModEffects.WATER_LIFE) return "Water Life";
        if (effect == ModEffects.FLIGHT) return "Flight";
        if (effect == ModEffects.HOMELANDER) return "Homelander";
        if (effect == ModEffects.IMMORTAL) return "Immortal";
        if (effect == ModEffects.HUGHIE_TELEPORT) return "Teleportation";
        if (effect == ModEffects.TERMITE) return "Termite";
        if (effect == ModEffects.STARLIGHT) return "Starlight";
        if (effect == ModEffects.CONDUIT) return "Conduit";
        if (effect == ModEffects.CRYO) return "Cryo";
        if (effect == ModEffects.CHRONOS) return "Chronos Strain";
        if (effect == ModEffects.MIDAS) return "Midas";
        if (effect == ModEffects.RESONANCE) return "Resonance";
        if (effect == ModEffects.KINETIC) return "Kinetic";
        if (effect == ModEffects.WEAVER) return "Weaver";
        if (effect == ModEffects.VERDANT) return "Verdant";
        if (effect == ModEffects.VOLATILE) return "Volatile";
        if (effect == ModEffects.SPLINTER) return "Splinter";
        if (effect == ModEffects.INK) return "Ink";
        if (effect == ModEffects.ABSORBATION) return "Graviton";
        if (effect == ModEffects.CHIMERA) return "Phantom";
        if (effect == ModEffects.BONE_CONTROL) return "Bone Control";
        if (effect == ModEffects.VESSEL) return "Vessel";
        return "Unknown V";
    }

    /**
     * Builds compoundvmod.power.<source>.used with the power's translated name as its argument.
     * Sources here are compound_v and temp_v, and pure_v through sendPowerUsedKey.
     */
    private static void sendPowerUsed(ServerPlayer player, String source, Holder<MobEffect> effect) {
        player.sendSystemMessage(Component.translatable(
            "compoundvmod.power." + source + ".used",
            Component.translatable(powerNameKey(effect))
        ), true);
    }

    private static void sendPowerUsedKey(ServerPlayer player, String source, String translationKey) {
        player.sendSystemMessage(Component.translatable(
            "compoundvmod.power." + source + ".used",
            Component.translatable(translationKey)
        ), true);
    }

    /**
     * Translation keys for each V effect, compared by holder reference. Some keys follow the power
     * id rather than the holder: ABSORBATION maps to graviton and CHIMERA to phantom. Unlisted
     * effects fall back to compoundvmod.power.unknown_v.
     */
    private static String powerNameKey(Holder<MobEffect> effect) {
        if (effect == ModEffects.SPEEDSTER) return "effect.compoundvmod.speedster";
        if (effect == ModEffects.OVERCLOCKED_SPEEDSTER) return "effect.compoundvmod.overclocked_speedster";
        if (effect == ModEffects.REGENARATION) return "effect.compoundvmod.regenaration";
        if (effect == ModEffects.TELEKINESIS) return "effect.compoundvmod.telekinesis";
        if (effect == ModEffects.OVERCLOCKED_TELEKINESIS) return "effect.compoundvmod.overclocked_telekinesis";
        if (effect == ModEffects.TELEPATH) return "effect.compoundvmod.telepath";
        if (effect == ModEffects.RADIOACTIVE) return "effect.compoundvmod.radioactive";
        if (effect == ModEffects.STORMFRONT) return "effect.compoundvmod.stormfront";
        if (effect == ModEffects.BLOOD_CONTROL) return "effect.compoundvmod.blood_control";
        if (effect == ModEffects.HEAT_VISION) return "effect.compoundvmod.heat_vision";
        if (effect == ModEffects.GOLDEN_HEAT_VISION) return "effect.compoundvmod.golden_heat_vision";
        if (effect == ModEffects.WATER_LIFE) return "effect.compoundvmod.water_life";
        if (effect == ModEffects.FLIGHT) return "effect.compoundvmod.flight";
        if (effect == ModEffects.HOMELANDER) return "effect.compoundvmod.homelander";
        if (effect == ModEffects.IMMORTAL) return "effect.compoundvmod.immortal";
        if (effect == ModEffects.HUGHIE_TELEPORT) return "effect.compoundvmod.hughie_teleport";
        if (effect == ModEffects.TERMITE) return "effect.compoundvmod.termite";
        if (effect == ModEffects.STARLIGHT) return "effect.compoundvmod.starlight";
        if (effect == ModEffects.INK) return "effect.compoundvmod.ink";
        if (effect == ModEffects.ABSORBATION) return "effect.compoundvmod.graviton";
        if (effect == ModEffects.CHIMERA) return "effect.compoundvmod.phantom";
        if (effect == ModEffects.BONE_CONTROL) return "effect.compoundvmod.bone_control";
        if (effect == ModEffects.CONDUIT) return "effect.compoundvmod.conduit";
        if (effect == ModEffects.CRYO) return "effect.compoundvmod.cryo";
        if (effect == ModEffects.CHRONOS) return "effect.compoundvmod.chronos";
        if (effect == ModEffects.MIDAS) return "effect.compoundvmod.midas";
        if (effect == ModEffects.RESONANCE) return "effect.compoundvmod.resonance";
        if (effect == ModEffects.KINETIC) return "effect.compoundvmod.kinetic";
        if (effect == ModEffects.WEAVER) return "effect.compoundvmod.weaver";
        if (effect == ModEffects.VERDANT) return "effect.compoundvmod.verdant";
        if (effect == ModEffects.VOLATILE) return "effect.compoundvmod.volatile";
        if (effect == ModEffects.SPLINTER) return "effect.compoundvmod.splinter";
        if (effect == ModEffects.VESSEL) return "effect.compoundvmod.vessel";
        return "compoundvmod.power.unknown_v";
    }

    /**
     * These checks use hasEffect, so temporary, stolen and permanent instances all count.
     * Speedster and telekinesis also accept their overclocked forms.
     */
    public static boolean hasSpeedsterPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.SPEEDSTER) || player.hasEffect(ModEffects.OVERCLOCKED_SPEEDSTER);
    }

    public static boolean hasOverclockSpeedsterPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.OVERCLOCKED_SPEEDSTER);
    }

    public static boolean hasRegenarationPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.REGENARATION);
    }

    public static boolean hasTelekinesisPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.TELEKINESIS) || player.hasEffect(ModEffects.OVERCLOCKED_TELEKINESIS);
    }

    public static boolean hasOverclockedTelekinesisPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.OVERCLOCKED_TELEKINESIS);
    }

    public static boolean hasTelepathPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.TELEPATH);
    }

    public static boolean hasRadioactivePower(ServerPlayer player) {
        return player.hasEffect(ModEffects.RADIOACTIVE);
    }

    public static boolean hasStormfrontPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.STORMFRONT);
    }

    public static boolean hasHomelanderPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.HOMELANDER);
    }

    public static boolean hasImmortalPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.IMMORTAL);
    }

    public static boolean hasHughieTeleportPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.HUGHIE_TELEPORT);
    }

    public static boolean hasTermitePower(ServerPlayer player) {
        return player.hasEffect(ModEffects.TERMITE);
    }

    public static boolean hasBloodControlPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.BLOOD_CONTROL);
    }

    /**
     * Golden Heat Vision and the Homelander strain both count as heat vision.
     */
    public static boolean hasHeatVisionPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.HEAT_VISION)
            || player.hasEffect(ModEffects.GOLDEN_HEAT_VISION)
            || hasHomelanderPower(player);
    }

    public static boolean hasWaterLifePower(ServerPlayer player) {
        return player.hasEffect(ModEffects.WATER_LIFE);
    }

    /**
     * The Homelander strain also counts as flight.
     */
    public static boolean hasFlightPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.FLIGHT) || hasHomelanderPower(player);
    }

    public static boolean hasStarlightPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.STARLIGHT);
    }

    public static boolean hasInkPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.INK);
    }

    public static boolean hasAbsorbationPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.ABSORBATION);
    }

    public static boolean hasChimeraPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.CHIMERA);
    }

    public static boolean hasBoneControlPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.BONE_CONTROL);
    }

    public static boolean hasConduitPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.CONDUIT);
    }
    public static boolean hasCryoPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.CRYO);
    }

    public static boolean hasVolatilePower(ServerPlayer player) {
        return player.hasEffect(ModEffects.VOLATILE);
    }

    public static boolean hasChronosPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.CHRONOS);
    }

    public static boolean hasMidasPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.MIDAS);
    }

    public static boolean hasResonancePower(ServerPlayer player) {
        return player.hasEffect(ModEffects.RESONANCE);
    }

    public static boolean hasKineticPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.KINETIC);
    }

    public static boolean hasWeaverPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.WEAVER);
    }

    public static boolean hasVerdantPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.VERDANT);
    }

    public static boolean hasSplinterPower(ServerPlayer player) {
        return player.hasEffect(ModEffects.SPLINTER);
    }

    /**
     * The Compound V grant callbacks use this as their guard, while mutation grants use
     * hasAnyPermanentVPower.
     */
    public static boolean hasAnyCompoundVPower(ServerPlayer player) {
        return ModEffects.hasVPower(player);
    }
}
