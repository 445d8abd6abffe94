// Stand-in for Minecraft's FluidState: which fluid a block holds, whether it is a source and its amount.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, 0);

    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return !isEmpty() && amount >= 8;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** Vanilla fluid tags name their fluid: minecraft:water holds water, minecraft:lava holds lava. */
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.location().getPath().equals(type.name());
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        // Level and pos ignored; Minecraft gives 1 under matching fluid.
        return amount / 9.0F;
    }
}
