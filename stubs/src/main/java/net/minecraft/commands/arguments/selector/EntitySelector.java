// Stand-in for Minecraft's EntitySelector: a parsed @s/@p/@a/@e or player name, resolved against the source's server when the command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -4096.0, -3.0E7, 3.0E7, 4096.0, 3.0E7);

    /** 's', 'p', 'a', 'e', or 0 for a player name. */
    private final char kind;
    private final String playerName;
    private final boolean playersOnly;

    public EntitySelector(char kind, String playerName, boolean playersOnly) {
        this.kind = kind;
        this.playerName = playerName;
        this.playersOnly = playersOnly;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        switch (kind) {
            case 's' -> {
                Entity self = source.getEntity();
                if (self != null && (!playersOnly || self instanceof ServerPlayer)) found.add(self);
            }
            case 'p' -> {
                Vec3 from = source.getPosition();
                source.getServer().getPlayerList().getPlayers().stream()
                        .filter(p -> source.getLevel() == null || p.level() == source.getLevel())
                        .min(Comparator.comparingDouble(p -> from == null ? 0.0 : p.position().distanceToSqr(from)))
                        .ifPresent(found::add);
            }
            case 'a' -> found.addAll(source.getServer().getPlayerList().getPlayers());
            case 'e' -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    found.addAll(level.getEntitiesOfClass(Entity.class, EVERYWHERE, Entity::isAlive));
                }
            }
            default -> {
                for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                    if (player.getName().getString().equals(playerName)) found.add(player);
                }
            }
        }
        if (playersOnly) found.removeIf(e -> !(e instanceof ServerPlayer));
        return found;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.isEmpty()) throw EntityArgument.NO_PLAYERS_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_PLAYER.create();
        return found.get(0);
    }
}
