// Stand-in for Minecraft's DimensionType: whether a dimension has sky light and which clock its days follow.
package net.minecraft.world.level.dimension;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(boolean hasSkyLight, Optional<Holder<WorldClock>> defaultClock) {
}
