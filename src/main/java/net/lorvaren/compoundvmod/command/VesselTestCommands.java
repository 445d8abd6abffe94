/*
 * Registers an operator-only command tree under "compoundv vessel" that spawns villager target
 * dummies, each carrying one stealable power effect, removes them again, prints the caller's
 * Vessel state and sets its crack count. Every handler needs a player as the command source and
 * returns the number of things it affected as the command result. spawnOne and spawnAll both build
 * their dummies through spawnDummy, which places each one on a grid in front of the player.
 * clearNearby finds them again only by DUMMY_TAG, so that tag must match between spawning and
 * clearing.
 */
package net.lorvaren.compoundvmod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.power.VesselPowerHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;

/**
 * Operator test commands for the Vessel. Spawns villager target dummies carrying stealable powers, shows the
 * Vessel state and sets the crack count.
 */
public final class VesselTestCommands {
    /**
     * Added to each spawned dummy; clearNearby selects by this exact string, so dummies spawned
     * under a different value would no longer be cleared.
     */
    private static final String DUMMY_TAG = "compoundvmod.vessel_test_dummy";
    /**
     * Maximum number of dummies in one grid row.
     */
    private static final int GRID_COLUMNS = 6;
    /**
     * Gap in blocks between neighbouring dummies, used both across a row and between rows.
     */
    private static final double GRID_SPACING = 2.35;

    private VesselTestCommands() {
    }

    /**
     * Adds a listener to Fabric's command registration callback, so the tree is built whenever the
     * server registers commands; the gamemaster permission check sits on the root and gates every
     * subcommand. Brigadier tries the literals "all" and "clear" before the power argument, so a
     * power id spelled exactly like either can only be reached through "all".
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("compoundv")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("vessel")
                                .then(Commands.literal("dummy")
                                        .then(Commands.literal("all")
                                                .executes(VesselTestCommands::spawnAll))
                                        .then(Commands.literal("clear")
                                                .executes(VesselTestCommands::clearNearby))
                                        .then(Commands.argument("power", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(ModPowers.stealablePowerIds(), builder))
                                                .executes(VesselTestCommands::spawnOne)))
                                .then(Commands.literal("state")
                                        .executes(VesselTestCommands::showState))
                                .then(Commands.literal("cracks")
                                        .then(Commands.argument("count", IntegerArgumentType.integer(0, 12))
                                                .executes(VesselTestCommands::setCracks))))
        ));
    }

    /**
     * Sends the summary line that VesselPowerHandler builds for the caller; the broadcast flag is
     * false, so other operators don't see it.
     */
    private static int showState(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String line = VesselPowerHandler.describeForCommand(player);
        context.getSource().sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return 1;
    }

    /**
     * The count is already limited to 0..12 by the argument type. VesselPowerHandler returns
     * Integer.MIN_VALUE when the player is not a Vessel; otherwise the message echoes the value it
     * returned, not the one requested.
     */
    private static int setCracks(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        int applied = VesselPowerHandler.setCracksForCommand(player, IntegerArgumentType.getInteger(context, "count"));
        if (applied == Integer.MIN_VALUE) {
            context.getSource().sendFailure(Component.literal("Not a Vessel."));
            return 0;
        }

        context.getSource().sendSuccess(
                () -> Component.literal("Vessel cracks = " + applied).withStyle(ChatFormatting.LIGHT_PURPLE),
                false
        );
        return 1;
    }

    /**
     * Resolves the single word against the stealable power ids and reports an unknown id back to
     * the player. The dummy is spawned as index 0 of a total of 1, which places it centred 3.5
     * blocks ahead.
     */
    private static int spawnOne(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String requested = StringArgumentType.getString(context, "power");
        Holder<MobEffect> power = ModPowers.stealablePowerById(requested).orElse(null);
        if (power == null) {
            context.getSource().sendFailure(Component.translatable("command.compoundvmod.vessel_dummy.unknown", requested));
            return 0;
        }

        if (!spawnDummy(player, power, 0, 1)) {
            context.getSource().sendFailure(Component.translatable("command.compoundvmod.vessel_dummy.failed"));
            return 0;
        }

        context.getSource().sendSuccess(
                () -> Component.translatable("command.compoundvmod.vessel_dummy.spawned_one", Component.translatable(ModPowers.powerDisplayKey(power)))
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                true
        );
        return 1;
    }

    /**
     * Uses each id's list position as its grid index, so an id that fails to resolve or spawn
     * keeps its slot and leaves a gap instead of shifting later dummies. The return value counts
     * only dummies actually added and can be zero.
     */
    private static int spawnAll(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        List<String> ids = ModPowers.stealablePowerIds();
        int spawned = 0;
        for (int i = 0; i < ids.size(); i++) {
            Holder<MobEffect> power = ModPowers.stealablePowerById(ids.get(i)).orElse(null);
            if (power != null && spawnDummy(player, power, i, ids.size())) {
                spawned++;
            }
        }

        // Effectively final copy, because the lambda below cannot capture spawned, which the loop
        // reassigns.
        int result = spawned;
        context.getSource().sendSuccess(
                () -> Component.translatable("command.compoundvmod.vessel_dummy.spawned_all", result)
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                true
        );
        return spawned;
    }

    /**
     * Creates a villager with no AI, silent, persistent, with 200 health, full knockback
     * resistance and infinite hidden effects, puts it at grid slot index out of total, and returns
     * whether the level accepted it.
     */
    private static boolean spawnDummy(ServerPlayer player, Holder<MobEffect> power, int index, int total) {
        ServerLevel level = player.level();
        Villager dummy = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
        if (dummy == null) {
            return false;
        }

        // The look vector is flattened onto the horizontal plane; when the player looks straight
        // up or down that part is near zero, so +Z is used instead of normalising a zero vector.
        Vec3 look = player.getLookAngle();
        Vec3 forward = new Vec3(look.x, 0.0, look.z);
        if (forward.lengthSqr() < 0.001) {
            forward = new Vec3(0.0, 0.0, 1.0);
        }
        forward = forward.normalize();
        // Horizontal perpendicular to forward; lateral offsets are measured along it.
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);

        // Lay the dummies out in centred rows in front of the player.
        int columns = total == 1 ? 1 : Math.min(GRID_COLUMNS, total);
        // Worked case with total 8 (columns 6): index 0 gives row 0, columnsInRow 6, lateral (0 -
        // 2.5) * 2.35 = -5.875, depth 3.5; index 7 gives row 1, column 1, columnsInRow min(6, 2) =
        // 2, lateral 0.5 * 2.35 = 1.175, depth 5.85.
        int row = index / columns;
        int column = index % columns;
        // The last row may be short, and it is centred on its own count.
        int columnsInRow = Math.min(columns, total - row * columns);
        double lateral = (column - (columnsInRow - 1) * 0.5) * GRID_SPACING;
        double depth = 3.5 + row * GRID_SPACING;

        Vec3 position = player.position().add(forward.scale(depth)).add(right.scale(lateral));
        dummy.setPos(position.x, position.y, position.z);
        // Turns the dummy 180 degrees from the player's yaw, so it faces the player.
        dummy.setYRot(player.getYRot() + 180.0f);
        dummy.setNoAi(true);
        dummy.setSilent(true);
        dummy.setPersistenceRequired();
        dummy.setCanPickUpLoot(false);
        dummy.addTag(DUMMY_TAG);
        dummy.setCustomName(Component.translatable(
                "entity.compoundvmod.vessel_test_dummy",
                Component.translatable(ModPowers.powerDisplayKey(power))
        ).withStyle(ChatFormatting.DARK_PURPLE));
        dummy.setCustomNameVisible(true);

        // Max health is raised before setHealth because setHealth clamps to the current maximum;
        // in the reverse order the dummy would stay at the villager's default maximum.
        AttributeInstance health = dummy.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(200.0);
        }
        AttributeInstance knockback = dummy.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null) {
            knockback.setBaseValue(1.0);
        }
        dummy.setHealth(200.0f);

        dummy.addEffect(new MobEffectInstance(power, MobEffectInstance.INFINITE_DURATION, 0, true, false, false));
        // Amplifiers 2 and 3 give Resistance III and Regeneration IV, which make the dummy hard to
        // kill under repeated hits.
        dummy.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, MobEffectInstance.INFINITE_DURATION, 2, true, false, false));
        dummy.addEffect(new MobEffectInstance(MobEffects.REGENERATION, MobEffectInstance.INFINITE_DURATION, 3, true, false, false));
        // Returns false if the level refuses to add the entity.
        return level.addFreshEntity(dummy);
    }

    /**
     * Looks only in the player's current level, within 128 blocks of the player's bounding box
     * along each axis. It discards every villager with the tag and reports and returns how many
     * were removed, which may be zero.
     */
    private static int clearNearby(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        List<Villager> dummies = player.level().getEntities(
                EntityTypeTest.forClass(Villager.class),
                player.getBoundingBox().inflate(128.0),
                entity -> entity.entityTags().contains(DUMMY_TAG)
        );
        for (Villager dummy : dummies) {
            dummy.discard();
        }
        int removed = dummies.size();
        context.getSource().sendSuccess(
                () -> Component.translatable("command.compoundvmod.vessel_dummy.cleared", removed)
                        .withStyle(ChatFormatting.GRAY),
                true
        );
        return removed;
    }
}
