/*
 * Registers operator-only /compoundv splinter commands that run SplinterPowerHandler actions on a
 * named player and print a debug status line. The five action subcommands come from one builder
 * that takes a single-player target and hands it to a Consumer, so each has the shape /compoundv
 * splinter <action> <target>. Status reads a DebugSnapshot and returns the body count.
 */
package net.lorvaren.compoundvmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.lorvaren.compoundvmod.power.SplinterPowerHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SplinterCommands {
    private SplinterCommands() {}

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
                dispatcher.register(Commands.literal("compoundv")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("splinter")
                                .then(action("split", SplinterPowerHandler::split))
                                .then(action("cycle", SplinterPowerHandler::cycleCommand))
                                .then(action("switch", SplinterPowerHandler::switchBody))
                                .then(action("merge", SplinterPowerHandler::mergeNearest))
                                .then(action("merge_all", SplinterPowerHandler::mergeAll))
                                .then(Commands.literal("status")
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(SplinterCommands::status))))));
    }

    /**
     * EntityArgument.player() requires the selector to resolve to exactly one player. The argument
     * is named target, and run reads it back under that name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> action(String name,
            Consumer<ServerPlayer> action) {
        return Commands.literal(name)
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(context -> run(context, action)));
    }

    /**
     * Always returns 1, because the Consumer gives back no result; whether the action changed
     * anything does not show in the command result.
     */
    private static int run(CommandContext<CommandSourceStack> context,
            Consumer<ServerPlayer> action) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "target");
        action.accept(player);
        return 1;
    }

    /**
     * Formats with Locale.ROOT so decimals always use a dot, for example a health of 12.5 prints
     * as 12.50. Returning bodies lets execute store capture how many bodies the player has.
     */
    private static int status(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "target");
        SplinterPowerHandler.DebugSnapshot state = SplinterPowerHandler.debugSnapshot(player);
        context.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                        "Splinter %s: bodies=%d/%d biologicalHealth=%.2f/%.2f command=%s",
                        player.getGameProfile().name(), state.bodies(),
                        state.maximumBodies(), state.biologicalHealth(), state.biologicalCapacity(),
                        state.command().name()))
                .withStyle(ChatFormatting.WHITE), false);
        return state.bodies();
    }
}
