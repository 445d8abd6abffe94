// Stand-in for Minecraft's PathNavigation: pathfinding is not simulated, so it never finds a path and is always done.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = this.createPathFinder(Mth.floor(mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0D));
    }

    protected PathFinder createPathFinder(int maxVisitedNodes) {
        this.nodeEvaluator = new NodeEvaluator();
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public Path createPath(Entity entity, int accuracy) {
        return this.pathFinder.findPath(this.mob, entity.blockPosition(), accuracy);
    }

    public Path createPath(BlockPos pos, int accuracy) {
        return this.pathFinder.findPath(this.mob, pos, accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        return this.createPath(BlockPos.containing(x, y, z), 1) != null;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return this.createPath(entity, 1) != null;
    }

    /**
     * Always done here, unlike Minecraft, where navigation is done only once its path is missing
     * or finished.
     */
    public boolean isDone() {
        return true;
    }

    public void stop() {
    }
}
