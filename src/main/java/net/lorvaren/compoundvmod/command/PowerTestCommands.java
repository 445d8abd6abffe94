/*
 * Registers operator-only /compoundv power commands that set or shift the calling player's power
 * level and adjust their shard count through PowerProgression. Each handler resolves the executing
 * player, so running one from a source without a player fails with the standard player-required
 * error. A negative value from PowerProgression means the player has no power, and it is reported
 * with a translatable message. Otherwise the value is announced and also returned as the command
 * result.
 */
package net.lorvaren.compoundvmod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Playtest/admin utilities for progression. */
public final class PowerTestCommands {
    private PowerTestCommands() {}

    /**
     * Brigadier enforces the ranges before any handler runs: level set accepts 1 to 64, level add
     * accepts -64 to 64, and shards add accepts -999 to 999.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
                dispatcher.register(Commands.literal("compoundv")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("power")
                                .then(Commands.literal("level")
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 64))
                                                        .executes(ctx -> setLevel(ctx, IntegerArgumentType.getInteger(ctx, "level")))))
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(-64, 64))
                                                        .executes(ctx -> addLevel(ctx, IntegerArgumentType.getInteger(ctx, "amount"))))))
                                .then(Commands.literal("shards")
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(-999, 999))
                                                        .executes(ctx -> addShards(ctx, IntegerArgumentType.getInteger(ctx, "amount")))))))));
    }

    private static int setLevel(CommandContext<CommandSourceStack> ctx, int level) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Reports the level that PowerProgression says it applied, not the requested one.
        int applied = PowerProgression.setLevel(player, level);
        return reportLevel(ctx, applied);
    }

    private static int addLevel(CommandContext<CommandSourceStack> ctx, int delta) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        int applied = PowerProgression.addLevels(player, delta);
        return reportLevel(ctx, applied);
    }

    /**
     * Shared by set and add, so both print "set to" with the resulting level. Returning applied
     * makes the level itself the command result, so a player who ends at level 12 yields 12 for
     * execute store.
     */
    private static int reportLevel(CommandContext<CommandSourceStack> ctx, int applied) {
        if (applied < 0) {
            ctx.getSource().sendFailure(Component.translatable("compoundvmod.skill_tree.no_power"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Power level set to " + applied)
                .withStyle(ChatFormatting.GOLD), true);
        return applied;
    }

    private static int addShards(CommandContext<CommandSourceStack> ctx, int amount) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Negative amounts are allowed, so the sign of amount says nothing about failure; only a
        // negative total from PowerProgression means the player has no power. The returned total
        // also becomes the command result.
        int total = PowerProgression.addShards(player, amount);
        if (total < 0) {
            ctx.getSource().sendFailure(Component.translatable("compoundvmod.skill_tree.no_power"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Shards: " + total)
                .withStyle(ChatFormatting.YELLOW), true);
        return total;
    }
}
