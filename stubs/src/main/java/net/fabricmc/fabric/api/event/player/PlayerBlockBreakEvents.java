// Stand-in for Fabric's PlayerBlockBreakEvents: BEFORE is asked before a player breaks a block; stops at the first false.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fabric also has AFTER and CANCELED block-break events; only BEFORE exists here.
 */
public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {
    }

    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class, listeners -> (level, player, pos, state, blockEntity) -> {
        for (Before l : listeners) {
            if (!l.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        }
        return true;
    });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
