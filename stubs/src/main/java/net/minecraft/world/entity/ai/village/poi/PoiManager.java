// Stand-in for Minecraft's PoiManager: points of interest are not tracked, so every search finds none.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return Stream.empty();
    }

    public enum Occupancy {
        IS_OCCUPIED
    }
}
