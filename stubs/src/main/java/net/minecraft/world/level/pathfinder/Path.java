// Stand-in for Minecraft's Path: a list of nodes towards a target (never produced, since no path is ever found).
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class Path {
    private final List<BlockPos> nodes;
    private final boolean reached;

    public Path(List<BlockPos> nodes, boolean reached) {
        this.nodes = nodes;
        this.reached = reached;
    }

    public int getNodeCount() {
        return this.nodes.size();
    }

    public boolean canReach() {
        return this.reached;
    }
}
