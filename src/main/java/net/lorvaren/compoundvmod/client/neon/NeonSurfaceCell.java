package net.lorvaren.compoundvmod.client.neon;

import net.minecraft.world.phys.Vec3;

/**
 * One quad of a neon surface: four corners, a bitmask of its edges, and the
 * derived centre and normal.
 */
public record NeonSurfaceCell(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int edgeMask, Vec3 center, Vec3 normal) {

    /** Derives {@link #center} and {@link #normal} from the four corners. */
    public NeonSurfaceCell(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int edgeMask) {
        // The normal is the cross of edges a→b and a→d, so corner order fixes which side it faces;
        // degenerate corners give a zero-length cross.
        this(a, b, c, d, edgeMask, a.add(b).add(c).add(d).scale(0.25), b.subtract(a).cross(d.subtract(a)).normalize());
    }

    /** A cell holding only its corners and edge mask, with no centre or normal. */
    public static NeonSurfaceCell corners(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int edgeMask) {
        // Callers must not read center or normal from such a cell.
        return new NeonSurfaceCell(a, b, c, d, edgeMask, null, null);
    }

    /** Subtracts {@code origin} from all four corners, keeping {@link #edgeMask} untouched; centre and normal are
     * derived again from the moved corners. */
    public NeonSurfaceCell relativeTo(Vec3 origin) {
        // Goes through the deriving constructor, so a cell made by corners() gains a centre and
        // normal here.
        return new NeonSurfaceCell(a.subtract(origin), b.subtract(origin), c.subtract(origin), d.subtract(origin), edgeMask);
    }
}
