/*
 * Immutable pair of a dimension and a packed block position identifying a village, with a
 * proximity test that decides whether another anchor denotes the same village.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;

/** Persistent proximity identity for a village inspected by this player. */
public record BloodVillageIdentity(String dimension, long anchor) {
    public static final Codec<BloodVillageIdentity> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.fieldOf("dimension").forGetter(BloodVillageIdentity::dimension),
                    Codec.LONG.fieldOf("anchor").forGetter(BloodVillageIdentity::anchor))
            .apply(instance, BloodVillageIdentity::new));

    /**
     * A null dimension is normalized so matches can compare with equals directly.
     */
    public BloodVillageIdentity {
        dimension = dimension == null ? "" : dimension.trim();
    }

    public static BloodVillageIdentity of(String dimension, BlockPos anchor) {
        return new BloodVillageIdentity(dimension, anchor.asLong());
    }

    public BlockPos anchorPos() { return BlockPos.of(anchor); }

    public boolean matches(String otherDimension, BlockPos otherAnchor, double radius) {
        if (!dimension.equals(otherDimension)) { return false; }
        BlockPos stored = anchorPos();
        // Only X and Z count, and long arithmetic keeps squared gaps from overflowing int. For
        // example, dx 60 and dz 80 give 10000, above 96 squared (9216), so there is no match.
        long dx = (long) stored.getX() - otherAnchor.getX();
        long dz = (long) stored.getZ() - otherAnchor.getZ();
        return dx * dx + dz * dz <= radius * radius;
    }
}
