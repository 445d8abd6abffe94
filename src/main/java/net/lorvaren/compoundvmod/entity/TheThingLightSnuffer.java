/*
 * Darkens light sources around one TheThingEntity for a while and then tries to put them back.
 * Each call to tick first restores the entries whose time has come, then, once every
 * SCAN_INTERVAL_TICKS calls and only while a player is within 40 blocks, scans a box around the
 * entity and snuffs at most eight sources. Each snuff is recorded in the snuffed list, which the
 * scan, the timed restore and restoreAll all share. restoreAll restores every entry at once and
 * empties the list.
 */
package net.lorvaren.compoundvmod.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Puts out lamps, candles, campfires, torches and lanterns around {@link TheThingEntity}
 * while a player is near, and restores them after a while.
 *
 * <p>Blocks with a LIT property are switched off; torches and lanterns are replaced
 * by air. Sources close to the entity, or any source while it is aggressive, stay
 * dark longer; others only flicker out by chance for a short time.
 */
public final class TheThingLightSnuffer {
    /**
     * scanCooldown starts at 0, so the first tick call decrements it to -1 and scans straight
     * away; after that a scan runs on every sixth call.
     */
    private static final int SCAN_INTERVAL_TICKS = 6;
    /**
     * The scan box spans -8..8 on x and z and -4..4 on y (SCAN_HEIGHT), so 17*17*9 = 2601
     * positions are read per scan.
     */
    private static final int SCAN_RADIUS = 8;
    private static final int SCAN_HEIGHT = 4;
    /**
     * Percent chance per scan that a source which is not consumed goes out: nextInt(100) returns
     * 0..99, and only values 0..21 pass.
     */
    private static final int FLICKER_CHANCE = 22;
    /**
     * Once this many sources have been snuffed, all three loop conditions fail, so the rest of the
     * box is not read.
     */
    private static final int MAX_SNUFFS_PER_PASS = 8;
    /**
     * Only checked before a scan starts, so a scan that begins with 47 entries can still add eight
     * and reach 55.
     */
    private static final int MAX_TRACKED = 48;
    private static final double PLAYER_RELEVANCE_RADIUS = 40.0;

    /**
     * restoreTick is an entity tickCount value, not a game time, so it is compared against
     * thing.tickCount.
     */
    private record Snuffed(BlockPos pos, BlockState original, int restoreTick) {
    }

    private final TheThingEntity thing;
    /**
     * isAlreadySnuffed searches this list, so a position gets at most one live entry at a time.
     */
    private final List<Snuffed> snuffed = new ArrayList<>();
    private int scanCooldown;

    public TheThingLightSnuffer(TheThingEntity thing) {
        this.thing = thing;
    }

    public void tick(ServerLevel level) {
        restoreDue(level);
        if (--scanCooldown > 0) {
            return;
        }
        scanCooldown = SCAN_INTERVAL_TICKS;
        // Both gates run after the cooldown is reset, so a skipped scan still waits another six
        // ticks before the next try.
        if (snuffed.size() >= MAX_TRACKED || level.getNearestPlayer(thing, PLAYER_RELEVANCE_RADIUS) == null) {
            return;
        }

        BlockPos center = thing.blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int snuffsLeft = MAX_SNUFFS_PER_PASS;
        // The scan goes from the negative corner, so when the cap of eight is reached, sources at
        // low x, then low y, then low z are the ones snuffed.
        for (int x = -SCAN_RADIUS; x <= SCAN_RADIUS && snuffsLeft > 0; x++) {
            for (int y = -SCAN_HEIGHT; y <= SCAN_HEIGHT && snuffsLeft > 0; y++) {
                for (int z = -SCAN_RADIUS; z <= SCAN_RADIUS && snuffsLeft > 0; z++) {
                    cursor.setWithOffset(center, x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (!isSnuffable(state) || isAlreadySnuffed(cursor)) {
                        continue;
                    }
                    // Squared distance in whole block steps against 12.25: an offset of (2,2,2)
                    // gives 12 and counts as point blank, while (3,2,0) gives 13 and does not.
                    boolean pointBlank = cursor.distSqr(center) <= 3.5 * 3.5;
                    boolean consume = pointBlank || thing.isAggressive();
                    // A source that fails the roll stays lit and rolls again on the next scan.
                    if (!consume && thing.getRandom().nextInt(100) >= FLICKER_CHANCE) {
                        continue;
                    }
                    // Consumed sources stay dark for 100–199 ticks; flickers last 8–29 ticks.
                    int darkTicks = consume ? 100 + thing.getRandom().nextInt(100) : 8 + thing.getRandom().nextInt(22);
                    // cursor is reused on the next iteration, so the entry needs an immutable
                    // copy; otherwise every stored position would follow the cursor.
                    snuff(level, cursor.immutable(), state, darkTicks);
                    snuffsLeft--;
                }
            }
        }
    }

    /**
     * Ignores each entry's restoreTick. Each block still passes through the same stillOurs check
     * as a timed restore, so blocks changed in the meantime stay as they are.
     */
    public void restoreAll(ServerLevel level) {
        for (Snuffed entry : snuffed) {
            restore(level, entry);
        }
        snuffed.clear();
    }

    private void restoreDue(ServerLevel level) {
        if (snuffed.isEmpty()) {
            return;
        }
        // Removing through the iterator lets entries be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<Snuffed> it = snuffed.iterator();
        while (it.hasNext()) {
            Snuffed entry = it.next();
            if (thing.tickCount >= entry.restoreTick()) {
                restore(level, entry);
                it.remove();
            }
        }
    }

    private void restore(ServerLevel level, Snuffed entry) {
        BlockState current = level.getBlockState(entry.pos());
        // Only put the original back if the spot is still the air or unlit block we
        // left; anything else has been changed by the world and is left alone.
        boolean stillOurs = (current.isAir() && !entry.original().hasProperty(BlockStateProperties.LIT))
                || (current.getBlock() == entry.original().getBlock()
                    && current.hasProperty(BlockStateProperties.LIT)
                    && !current.getValue(BlockStateProperties.LIT));
        if (stillOurs) {
            // Flag 3 notifies neighbouring blocks and sends the change to clients. Writing the
            // original state back relights a LIT block or puts a torch or lantern back in the air
            // gap.
            level.setBlock(entry.pos(), entry.original(), 3);
        }
    }

    private void snuff(ServerLevel level, BlockPos pos, BlockState state, int darkTicks) {
        // Blocks with a LIT property keep their block and other properties and only turn off.
        // Torches and lanterns have no off state, so they become air.
        BlockState off = state.hasProperty(BlockStateProperties.LIT)
                ? state.setValue(BlockStateProperties.LIT, false)
                : Blocks.AIR.defaultBlockState();
        level.setBlock(pos, off, 3);
        // The pitch varies from 0.55 to 0.75 per snuff.
        level.playSound(null, pos, SoundEvents.CANDLE_EXTINGUISH, SoundSource.BLOCKS, 0.7F, 0.55F + thing.getRandom().nextFloat() * 0.2F);
        // The stored state is the lit one read before the change; restore compares against it and
        // writes it back.
        snuffed.add(new Snuffed(pos, state, thing.tickCount + darkTicks));
    }

    private boolean isAlreadySnuffed(BlockPos pos) {
        for (Snuffed entry : snuffed) {
            if (entry.pos().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSnuffable(BlockState state) {
        // Only a listed block that is currently lit qualifies. A listed block that is already
        // unlit falls through to the torch list and fails there, so nothing can be snuffed twice.
        if (state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT)) {
            return state.is(Blocks.REDSTONE_LAMP)
                    || state.is(Blocks.CAMPFIRE)
                    || state.is(Blocks.SOUL_CAMPFIRE)
                    || state.is(BlockTags.CANDLES)
                    || state.is(Blocks.COPPER_BULB)
                    || state.is(Blocks.EXPOSED_COPPER_BULB)
                    || state.is(Blocks.WEATHERED_COPPER_BULB)
                    || state.is(Blocks.OXIDIZED_COPPER_BULB);
        }
        // Torches and lanterns have no LIT property and always count as lit.
        return state.is(Blocks.TORCH)
                || state.is(Blocks.WALL_TORCH)
                || state.is(Blocks.SOUL_TORCH)
                || state.is(Blocks.SOUL_WALL_TORCH)
                || state.is(Blocks.LANTERN)
                || state.is(Blocks.SOUL_LANTERN);
    }
}
