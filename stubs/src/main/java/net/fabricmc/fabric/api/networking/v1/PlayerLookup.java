// Stand-in for Fabric's PlayerLookup: the players tracking an entity are the other players in its level.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Every other player in the level counts as tracking, unlike Fabric, which uses entity tracking
 * ranges.
 */
public final class PlayerLookup {
    private PlayerLookup() {
    }

    public static Collection<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> result = new ArrayList<>();
        if (entity.level() instanceof ServerLevel level) {
            for (Player player : level.players()) {
                if (player instanceof ServerPlayer serverPlayer && player != entity) result.add(serverPlayer);
            }
        }
        return result;
    }
}
