// Stand-in for Minecraft's CommandSourceStack: who runs a command (entity, position, level, server, permission level); feedback goes to the player or standard output.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType("A player is required to run this command here");

    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, MinecraftServer server, int permissionLevel) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** The broadcast flag is ignored: the stand-in has no other operators to tell. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        deliver(message.get());
    }

    public void sendFailure(Component message) {
        deliver(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    /**
     * There is no silent flag, so every message is delivered, while Minecraft drops feedback from
     * a silent source.
     */
    private void deliver(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        } else {
            // A source without a player passes only the plain string to Player.print, while
            // Minecraft sends the styled message to the source's own output, such as the server
            // console.
            Player.print(message.getString());
        }
    }
}
