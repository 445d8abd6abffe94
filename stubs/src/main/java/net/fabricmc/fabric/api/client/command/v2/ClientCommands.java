// Stand-in for Fabric's ClientCommands: builders for client commands, the client dispatcher, and running a typed line on it.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class ClientCommands {
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();

    private ClientCommands() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The dispatcher that ClientCommandRegistrationCallback fills. */
    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        // Never null here, whereas Fabric's getActiveDispatcher returns null when not in a game.
        return DISPATCHER;
    }

    /**
     * Launcher hook: runs the line (without its slash) if its first word is a client command, reporting a
     * failure through sendError; returns false, doing nothing, for a line the client does not know.
     */
    public static boolean runIfKnown(String line) {
        String first = line.strip().split(" ", 2)[0];
        if (DISPATCHER.getRoot().getChild(first) == null) return false;
        FabricClientCommandSource source = new Source(Minecraft.getInstance());
        try {
            DISPATCHER.execute(line.strip(), source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }

    private record Source(Minecraft client) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(Component message) {
            client.gui.chat.addMessage(message);
        }

        @Override
        public void sendError(Component message) {
            // Adds the message unstyled, whereas Fabric shows a client command error in red.
            client.gui.chat.addMessage(message);
        }

        @Override
        public Minecraft getClient() {
            return client;
        }

        @Override
        public LocalPlayer getPlayer() {
            return client.player;
        }
    }
}
