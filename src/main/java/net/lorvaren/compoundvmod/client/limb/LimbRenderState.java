/*
 * An immutable pair of limb bit masks, one bit per LimbRegion, attached to a renderer's state
 * through KEY; INTACT has no bits set.
 */
package net.lorvaren.compoundvmod.client.limb;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.lorvaren.compoundvmod.limb.LimbRegion;

/**
 * The limb masks a renderer needs about its own state.
 */
public record LimbRenderState(int disabledMask, int detachedMask)
{
    public static final LimbRenderState INTACT = new LimbRenderState(0, 0);

    public static final RenderStateDataKey<LimbRenderState> KEY = RenderStateDataKey.create(() -> "compoundvmod:limbs");

    public boolean detached(final LimbRegion region)
    {
        // Tests one region's bit, e.g. with detachedMask 0b0101 a region whose bit is 0b0100 reads
        // detached and one whose bit is 0b0010 does not.
        return (this.detachedMask & region.bit()) != 0;
    }
}
