// Stand-in for Minecraft's NodeEvaluator: the per-mob settings a path search would use.
package net.minecraft.world.level.pathfinder;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class NodeEvaluator {
    protected Mob mob;
    protected int entityHeight;

    public void prepare(PathNavigationRegion level, Mob mob) {
        this.mob = mob;
        this.entityHeight = Mth.floor(mob.getBbHeight() + 1.0F);
    }
}
