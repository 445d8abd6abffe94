package net.lorvaren.compoundvmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Picks the render mode of a VFX pass from where the effect sits. Passes are drawn past
 * translucent terrain, so water in front of or behind them blends correctly; when a water surface
 * lies between the camera and the effect, the surface's depth would hide it, so the pass switches
 * to the variant that ignores depth.
 */
public final class PowerVfxLightPass {
    private PowerVfxLightPass() {
    }

    /** Additive glow centred on the given point. */
    public static PowerVfxRenderMode light(Vec3 at) {
        // In open air, or with both ends under water, the glow is drawn additively over
        // translucent terrain.
        return acrossWater(at) ? PowerVfxRenderMode.ADDITIVE_THROUGH_TRANSLUCENT
                : PowerVfxRenderMode.ADDITIVE_OVER_TRANSLUCENT;
    }

    /** Lit translucent body under the glow, centred on the given point. */
    public static PowerVfxRenderMode blended(Vec3 at) {
        return acrossWater(at) ? PowerVfxRenderMode.EMISSIVE_THROUGH_TRANSLUCENT
                : PowerVfxRenderMode.EMISSIVE_OVER_TRANSLUCENT;
    }

    /**
     * Textured emissive geometry. In open air it stays a plain emissive world pass with ordinary
     * depth, like the vanilla emissive types; only a water surface in between changes it.
     */
    public static PowerVfxRenderMode emissive(Vec3 at) {
        return acrossWater(at) ? PowerVfxRenderMode.EMISSIVE_THROUGH_TRANSLUCENT
                : PowerVfxRenderMode.EMISSIVE_WORLD;
    }

    /** Whether the camera and the point are on opposite sides of a water surface. */
    private static boolean acrossWater(Vec3 at) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level there is no water to look through.
        if (minecraft.level == null || at == null) {
            return false;
        }
        // The camera position decides, not the player, so a third-person camera under water counts
        // as submerged.
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        // Only the two end positions are checked. Both under water, even in separate pools, or
        // both dry with water in between, count as the same side.
        return submerged(minecraft.level, camera) != submerged(minecraft.level, at);
    }

    private static boolean submerged(Level level, Vec3 at) {
        // This is the block containing the point, with its coordinates floored.
        BlockPos pos = BlockPos.containing(at);
        // Unloaded positions count as dry, so an effect at the edge of the loaded area keeps its
        // normal pass.
        if (!level.isLoaded(pos)) {
            return false;
        }
        FluidState fluid = level.getFluidState(pos);
        // A point in the top part of a partly filled water block is above the surface.
        return fluid.is(FluidTags.WATER) && at.y <= pos.getY() + fluid.getHeight(level, pos);
    }
}
