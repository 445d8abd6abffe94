// Stand-in for Minecraft's BlockGetter: reads block states and fluids, and casts a ray through them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Always null here; in Minecraft this method has no default, and each getter looks up its own
     * block entities.
     */
    default BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    /** Steps cell by cell along the ray (each stopping cell taken as a full cube) and answers the first hit, or a miss at the end point. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        BlockPos start = new BlockPos(x, y, z);
        if (context.stopsAt(getBlockState(start))) {
            return new BlockHitResult(from, nearest(-dx, -dy, -dz), start, true);
        }
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double nextX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double nextY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        while (true) {
            double t;
            Direction face;
            if (nextX <= nextY && nextX <= nextZ) {
                t = nextX;
                x += stepX;
                nextX += deltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (nextY <= nextZ) {
                t = nextY;
                y += stepY;
                nextY += deltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = nextZ;
                z += stepZ;
                nextZ += deltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) {
                break;
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (context.stopsAt(getBlockState(pos))) {
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, pos, false);
            }
        }
        return BlockHitResult.miss(to, nearest(-dx, -dy, -dz), BlockPos.containing(to));
    }

    private static Direction nearest(double dx, double dy, double dz) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        double az = Math.abs(dz);
        if (ax >= ay && ax >= az) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return dy >= 0 ? Direction.UP : Direction.DOWN;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
