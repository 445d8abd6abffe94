// Stand-in for Minecraft's AbstractNautilus: a tamable animal that a player can ride.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractNautilus extends TamableAnimal {
    protected AbstractNautilus(EntityType<? extends AbstractNautilus> type, Level level) {
        super(type, level);
    }

    /** Mounts the player on this nautilus. */
    protected void doPlayerRide(Player player) {
        player.startRiding(this);
    }
}
