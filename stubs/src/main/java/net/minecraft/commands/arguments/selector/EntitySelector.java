// Stand-in for Minecraft's EntitySelector: a parsed @s/@p/@a/@e/@n (with its type and limit) or player name, resolved against the source's server when the command runs.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -4096.0, -3.0E7, 3.0E7, 4096.0, 3.0E7);

    /** 's', 'p', 'a', 'e', 'n', or 0 for a player name. */
    private final char kind;
    private final String playerName;
    private final boolean playersOnly;
    private final EntityType<?> type;
    private final int limit;

    public EntitySelector(char kind, String playerName, boolean playersOnly, EntityType<?> type, int limit) {
        this.kind = kind;
        this.playerName = playerName;
        this.playersOnly = playersOnly;
        this.type = type;
        this.limit = limit;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        switch (kind) {
            case 's' -> {
                Entity self = source.getEntity();
                if (self != null && (!playersOnly || self instanceof ServerPlayer)) found.add(self);
            }
            case 'p' -> source.getServer().getPlayerList().getPlayers().stream()
                    .filter(p -> source.getLevel() == null || p.level() == source.getLevel())
                    .forEach(found::add);
            case 'a' -> found.addAll(source.getServer().getPlayerList().getPlayers());
            case 'e', 'n' -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    // Only entities inside the EVERYWHERE box are found, while Minecraft's @e
                    // without position options takes every loaded entity of each level.
                    found.addAll(level.getEntitiesOfClass(Entity.class, EVERYWHERE, Entity::isAlive));
                }
            }
            default -> {
                for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                    // Names are compared case-sensitively here, while Minecraft's player lookup by
                    // name ignores case.
                    if (player.getName().getString().equals(playerName)) found.add(player);
                }
            }
        }
        if (playersOnly) found.removeIf(e -> !(e instanceof ServerPlayer));
        if (type != null) found.removeIf(e -> e.getType() != type);
        // @p and @n take the nearest to the source's position first.
        Vec3 from = source.getPosition();
        if ((kind == 'p' || kind == 'n') && from != null) found.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(from)));
        return found.size() > limit ? found.subList(0, limit) : found;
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
