// Stand-in for Minecraft's PathfinderMob: a Mob that walks by pathfinding (which the stand-in does not simulate).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
