/*
 * Zinc block that ages by random ticks from clean to dull to patinated, finding its neighbouring
 * stages in static identity maps rather than in block state. ModBlocks fills the maps once through
 * linkWeathering and linkWaxed; until then every lookup is empty and no instance ticks. The static
 * previous, waxed and unwaxed lookups serve ZincWeatheringHandler, and each returns the target
 * block's default state.
 */
package net.lorvaren.compoundvmod.block;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChangeOverTimeBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class ZincWeatheringBlock extends Block implements ChangeOverTimeBlock<ZincWeatheringBlock.Age> {
    /**
     * Maps keyed by block instance; each link call writes one pair into a forward and a backward
     * map, so the two stay inverse.
     */
    private static final Map<Block, Block> NEXT = new IdentityHashMap<>();
    private static final Map<Block, Block> PREVIOUS = new IdentityHashMap<>();
    private static final Map<Block, Block> WAXED = new IdentityHashMap<>();
    private static final Map<Block, Block> UNWAXED = new IdentityHashMap<>();

    private final Age age;

    public ZincWeatheringBlock(Age age, BlockBehaviour.Properties properties) {
        // Random ticking is switched on for every instance; isRandomlyTicking then narrows it to
        // blocks that still have a next stage.
        super(properties.randomTicks());
        this.age = age;
    }

    public static void linkWeathering(Block clean, Block dull, Block patinated) {
        link(NEXT, PREVIOUS, clean, dull);
        link(NEXT, PREVIOUS, dull, patinated);
    }

    public static void linkWaxed(Block clean, Block waxedClean, Block dull, Block waxedDull, Block patinated, Block waxedPatinated) {
        link(WAXED, UNWAXED, clean, waxedClean);
        link(WAXED, UNWAXED, dull, waxedDull);
        link(WAXED, UNWAXED, patinated, waxedPatinated);
    }

    /**
     * A later put for the same key overwrites, so linking a block again replaces its earlier
     * partner.
     */
    private static void link(Map<Block, Block> forward, Map<Block, Block> backward, Block from, Block to) {
        forward.put(from, to);
        backward.put(to, from);
    }

    public static Optional<BlockState> previous(BlockState state) {
        return Optional.ofNullable(PREVIOUS.get(state.getBlock())).map(Block::defaultBlockState);
    }

    public static Optional<BlockState> waxed(BlockState state) {
        return Optional.ofNullable(WAXED.get(state.getBlock())).map(Block::defaultBlockState);
    }

    public static Optional<BlockState> unwaxed(BlockState state) {
        return Optional.ofNullable(UNWAXED.get(state.getBlock())).map(Block::defaultBlockState);
    }

    @Override
    public Optional<BlockState> getNext(BlockState state) {
        return Optional.ofNullable(NEXT.get(state.getBlock())).map(Block::defaultBlockState);
    }

    @Override
    public float getChanceModifier() {
        // Chance modifier handed through ChangeOverTimeBlock to changeOverTime when a random tick
        // tries to age the block.
        return 0.45F;
    }

    @Override
    public Age getAge() {
        return this.age;
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Clean maps to dull and keeps ticking; patinated has no NEXT entry, so it stops receiving
        // random ticks.
        return this.getNext(state).isPresent();
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        this.changeOverTime(state, level, pos, random);
    }

    public enum Age {
        CLEAN,
        DULL,
        PATINATED
    }
}
