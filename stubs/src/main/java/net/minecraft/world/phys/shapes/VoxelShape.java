// Stand-in for Minecraft's VoxelShape: a block shape; here just the one box it was made from, or none.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    protected final AABB box;

    protected VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }
}
