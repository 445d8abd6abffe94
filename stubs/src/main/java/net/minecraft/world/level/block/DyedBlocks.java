// Stand-in for the coloured block families behind Blocks.CONCRETE, Blocks.DYED_CANDLE and the like: one block per colour the mod asks for.
package net.minecraft.world.level.block;

public final class DyedBlocks<B extends Block> {
    private final B red;
    private final B black;
    private final B orange;

    DyedBlocks(B red, B black, B orange) {
        this.red = red;
        this.black = black;
        this.orange = orange;
    }

    public B red() {
        return red;
    }

    public B black() {
        return black;
    }

    public B orange() {
        return orange;
    }
}
