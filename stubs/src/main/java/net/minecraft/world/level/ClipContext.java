// Stand-in for Minecraft's ClipContext: a ray from one point to another and which blocks and fluids stop it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    /**
     * The entity is ignored; Minecraft builds its collision context from it.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Whether the ray stops in a cell holding this state; every stopping cell counts as a full cube. */
    public boolean stopsAt(BlockState state) {
        return block.stops(state) || fluid.stops(state.getFluidState());
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL;

        boolean stops(BlockState state) {
            if (this == OUTLINE) {
                return !state.isAir() && !(state.getBlock() instanceof LiquidBlock);
            }
            // VISUAL uses collision here, not Minecraft's visual shape.
            return state.hasCollision();
        }
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY;

        boolean stops(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
            };
        }
    }
}
