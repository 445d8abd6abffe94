// Stand-in for Minecraft's Shapes: builds VoxelShapes.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = create(null);
    private static final VoxelShape BLOCK = create(new AABB(0, 0, 0, 1, 1, 1));

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * Never checks the box, unlike Minecraft, which returns empty() for flat boxes.
     */
    public static VoxelShape create(AABB box) {
        return new VoxelShape(box) {
        };
    }
}
