/*
 * Turns repeated heat-vision beam hits into block work by accumulating heat per player on the
 * targeted block. Heat resets whenever the beam moves to another position. Accumulated heat drives
 * furnace cooking, sand-to-glass and ice, basalt or blackstone transmutation, glass shattering, or
 * gradual breaking with crack overlays; fire may also be placed at the beam tip. Each player has
 * at most one BlockHeat entry, which lasts until clear removes it along with its crack overlay.
 * Every finished action goes through done, which calls clear.
 */
package net.lorvaren.compoundvmod.power.heatvision;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvaren.compoundvmod.config.HeatVisionMining;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.power.HeatVisionPowerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Block progress, furnace ignition, and transformations performed by the heat beam. */
public final class HeatVisionBlockWork {
    /**
     * Heat thresholds for the different block actions; levels 1 and below or 2 and below add a
     * 3-step penalty where heat() applies it.
     */
    private static final int GLASS_HEAT_STEPS = 4;
    private static final int SAND_GLASS_HEAT_STEPS = 5;
    private static final int BASALT_OBSIDIAN_HEAT_STEPS = 16;
    private static final int DEFAULT_BREAK_HEAT_STEPS = 14;
    /**
     * Base heat gain indexed by the clamped power level, so HeatVisionTuning.clamp must keep
     * levels within 0..6.
     */
    private static final int[] HEAT_GAIN_BY_LEVEL = {0, 1, 2, 3, 4, 5, 7};
    private static final Map<UUID, BlockHeat> BLOCK_HEAT = new HashMap<>();

    /**
     * breakerId is the player's entity id, kept so clear can remove the crack overlay with the
     * same id that destroyBlockProgress drew it with.
     */
    private record BlockHeat(BlockPos pos, int heat, int breakerId) {
    }

    private HeatVisionBlockWork() {
    }

    public static void heat(ServerLevel level, ServerPlayer player, BlockHitResult hit, Vec3 location,
                            float charge, float power, int powerLevel, long gameTime) {
        // Fire placement happens before the mining config check, so the beam tip can still ignite
        // when block work is disabled.
        if (canPlaceFire(player, powerLevel)) igniteBeamTip(level, player, hit, powerLevel);

        BlockPos pos = hit.getBlockPos();
        UUID playerId = player.getUUID();
        HeatVisionMining mining = ModConfig.get().heatVisionMining();
        if (!mining.allowsBlockWork()) {
            clear(level, playerId);
            return;
        }
        BlockState state = level.getBlockState(pos);
        // Air and blocks with negative destroy speed, such as bedrock, reset the player's heat
        // instead of accumulating it.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) {
            clear(level, playerId);
            return;
        }
        int clamped = HeatVisionTuning.clamp(powerLevel);
        boolean transmutation = ModConfig.get().heatVisionTransmutation();
        BlockHeat previous = BLOCK_HEAT.get(playerId);
        // Gain is at least 1; e.g. power 0.2 is raised to 0.35, and at level 3 with heat scale 1
        // it gives round(0.35 × 3) = 1, while power 1.0 at level 6 gives 7.
        int gain = Math.max(1, Math.round(Math.max(0.35F, power)
                * Math.max(1, HEAT_GAIN_BY_LEVEL[clamped]) * mining.heatScale()));
        // Heat accumulates only while the position stays the same; a new position restarts from
        // this tick's gain.
        int heat = previous != null && previous.pos().equals(pos) ? previous.heat() + gain : gain;
        BLOCK_HEAT.put(playerId, new BlockHeat(pos, heat, player.getId()));

        // Puffs appear only on multiples of 4, so with a gain above 1 some multiples are stepped
        // over; underwater the puffs are bubbles.
        if (heat % 4 == 0) {
            boolean submerged = level.getFluidState(BlockPos.containing(location)).is(FluidTags.WATER);
            level.sendParticles(submerged ? ParticleTypes.BUBBLE : ParticleTypes.SMOKE,
                    location.x, location.y, location.z, 2, 0.08, 0.08, 0.08, submerged ? 0.02 : 0.005);
        }

        // Furnaces take priority over every other action and work even when transmutation is off.
        if (heatFurnace(level, pos, state, heat, clamped)) {
            done(level, playerId, location);
            return;
        }
        // Levels 1 and below need 8 heat to vitrify sand; higher levels need 5.
        if (transmutation && state.is(Blocks.SAND) && heat >= SAND_GLASS_HEAT_STEPS + (clamped <= 1 ? 3 : 0)) {
            transmute(level, playerId, pos, Blocks.GLASS.defaultBlockState(), location);
            return;
        }
        if (transmutation && state.is(Blocks.RED_SAND) && heat >= SAND_GLASS_HEAT_STEPS + (clamped <= 1 ? 3 : 0)) {
            transmute(level, playerId, pos, Blocks.STAINED_GLASS.orange().defaultBlockState(), location);
            return;
        }
        // Levels 0 and 1 can only heat furnaces and sand.
        if (clamped <= 1) return;
        // Glass breaks with drops at 7 heat on level 2 and at 4 heat above that.
        if (isGlass(state) && heat >= GLASS_HEAT_STEPS + (clamped <= 2 ? 3 : 0)) {
            level.destroyBlock(pos, true, player, 512);
            done(level, playerId, location);
            return;
        }
        // Plain ice melts on the first qualifying tick, with no heat threshold.
        if (transmutation && state.is(Blocks.ICE)) {
            transmute(level, playerId, pos, Blocks.WATER.defaultBlockState(), location);
            return;
        }
        if (transmutation && clamped >= 3
                && (state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE)) && heat >= 6) {
            transmute(level, playerId, pos, Blocks.WATER.defaultBlockState(), location);
            return;
        }
        if (transmutation && clamped >= 5
                && (state.is(Blocks.BASALT) || state.is(Blocks.SMOOTH_BASALT) || state.is(Blocks.BLACKSTONE))
                && heat >= BASALT_OBSIDIAN_HEAT_STEPS) {
            transmute(level, playerId, pos, Blocks.OBSIDIAN.defaultBlockState(), location);
            return;
        }
        if (!canDamageBlocks(player, clamped)) return;

        float hardness = state.getDestroySpeed(level, pos);
        // Blocks harder than the tier cap are left alone, e.g. stone at 1.5 resists level 3, whose
        // cap is 1.25.
        if (hardness > maxBreakHardness(player, clamped)) return;

        int tierBonus = switch (clamped) {
            case 3 -> 0;
            case 4 -> 4;
            case 5 -> 7;
            default -> 10;
        };
        // Worked example: hardness 1.5 at level 4 with charge 0 gives (14 + 3.3 − 4) × 1.25 ≈
        // 16.6, which rounds to 17; full charge scales by 0.8 instead, giving 11. The result never
        // drops below 4.
        int needed = Math.max(4, Math.round((14.0F + Math.max(0.0F, hardness * 2.2F) - tierBonus)
                * (1.25F - charge * 0.45F)));
        // Crack stage is heat × 10 / needed, capped at 9; e.g. heat 8 of 17 shows stage 4.
        level.destroyBlockProgress(player.getId(), pos, Math.min(9, heat * 10 / needed));
        if (heat >= needed) {
            level.destroyBlock(pos, true, player, 512);
            done(level, playerId, location);
        }
    }

    /**
     * Progress −1 removes the crack overlay drawn under the stored breaker id at the stored
     * position.
     */
    public static void clear(ServerLevel level, UUID playerId) {
        BlockHeat heat = BLOCK_HEAT.remove(playerId);
        if (heat != null) level.destroyBlockProgress(heat.breakerId(), heat.pos(), -1);
    }

    /**
     * Replaces the block directly, so the original block drops nothing.
     */
    private static void transmute(ServerLevel level, UUID playerId, BlockPos pos, BlockState result, Vec3 location) {
        level.setBlockAndUpdate(pos, result);
        done(level, playerId, location);
    }

    /**
     * Clears first, so any crack overlay is gone before the completion sound plays.
     */
    private static void done(ServerLevel level, UUID playerId, Vec3 location) {
        clear(level, playerId);
        level.playSound(null, location.x, location.y, location.z, SoundEvents.LAVA_EXTINGUISH,
                SoundSource.BLOCKS, 0.45F, 1.2F);
    }

    /**
     * Required heat falls with level: 5, 4 and 3 for levels 1 to 3, and 2 for every other level.
     * Lights the furnace if it has an unlit LIT property, then runs one cook cycle per level, e.g.
     * six items per call at level 6. Returns true for any furnace-type block that has enough heat,
     * which stops further processing in heat().
     */
    private static boolean heatFurnace(ServerLevel level, BlockPos pos, BlockState state, int heat, int powerLevel) {
        if (!state.is(Blocks.FURNACE) && !state.is(Blocks.BLAST_FURNACE) && !state.is(Blocks.SMOKER)) return false;
        int required = switch (powerLevel) {
            case 1 -> 5;
            case 2 -> 4;
            case 3 -> 3;
            default -> 2;
        };
        if (heat < required) return false;
        if (state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT)) {
            level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.LIT, true));
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof Container container) {
            for (int cycle = 0; cycle < powerLevel; cycle++) cook(container, state);
        }
        if (blockEntity != null) blockEntity.setChanged();
        return true;
    }

    /**
     * Uses the vanilla layout of slot 0 as input and slot 2 as output, ignoring fuel; containers
     * with fewer than three slots are skipped.
     */
    private static void cook(Container container, BlockState furnace) {
        if (container.getContainerSize() < 3) return;
        ItemStack input = container.getItem(0);
        if (input.isEmpty()) return;
        ItemStack result = cooked(input, furnace);
        if (result.isEmpty()) return;
        ItemStack output = container.getItem(2);
        // Stops when the output slot holds a different item or is already full.
        if (!output.isEmpty() && (!ItemStack.isSameItemSameComponents(output, result)
                || output.getCount() >= output.getMaxStackSize())) return;
        input.shrink(1);
        if (output.isEmpty()) container.setItem(2, result.copy());
        else {
            output.grow(1);
            container.setItem(2, output);
        }
        container.setChanged();
    }

    /**
     * Blast furnaces skip sand and food, smokers skip ores, and a plain furnace accepts both; any
     * other input yields EMPTY, which makes cook do nothing.
     */
    private static ItemStack cooked(ItemStack input, BlockState furnace) {
        boolean smoker = furnace.is(Blocks.SMOKER);
        boolean blast = furnace.is(Blocks.BLAST_FURNACE);
        if (!blast && input.is(Items.SAND)) return new ItemStack(Items.GLASS);
        if (!blast && input.is(Items.RED_SAND)) return new ItemStack(Items.STAINED_GLASS.orange());
        if (!smoker && (input.is(Items.RAW_IRON) || input.is(Items.IRON_ORE) || input.is(Items.DEEPSLATE_IRON_ORE))) return new ItemStack(Items.IRON_INGOT);
        if (!smoker && (input.is(Items.RAW_GOLD) || input.is(Items.GOLD_ORE) || input.is(Items.DEEPSLATE_GOLD_ORE))) return new ItemStack(Items.GOLD_INGOT);
        if (!smoker && (input.is(Items.RAW_COPPER) || input.is(Items.COPPER_ORE) || input.is(Items.DEEPSLATE_COPPER_ORE))) return new ItemStack(Items.COPPER_INGOT);
        if (!blast && input.is(Items.BEEF)) return new ItemStack(Items.COOKED_BEEF);
        if (!blast && input.is(Items.PORKCHOP)) return new ItemStack(Items.COOKED_PORKCHOP);
        if (!blast && input.is(Items.CHICKEN)) return new ItemStack(Items.COOKED_CHICKEN);
        if (!blast && input.is(Items.MUTTON)) return new ItemStack(Items.COOKED_MUTTON);
        if (!blast && input.is(Items.RABBIT)) return new ItemStack(Items.COOKED_RABBIT);
        if (!blast && input.is(Items.COD)) return new ItemStack(Items.COOKED_COD);
        if (!blast && input.is(Items.SALMON)) return new ItemStack(Items.COOKED_SALMON);
        if (!blast && input.is(Items.POTATO)) return new ItemStack(Items.BAKED_POTATO);
        if (!blast && input.is(Items.KELP)) return new ItemStack(Items.DRIED_KELP);
        return ItemStack.EMPTY;
    }

    /**
     * Tries the air block on the hit face first, then the block above unless the face is UP.
     * Either success returns immediately when the limit is 1 or less. Otherwise the loop tries all
     * six neighbours and counts only its own placements toward the limit.
     */
    private static void igniteBeamTip(ServerLevel level, ServerPlayer player, BlockHitResult hit, int powerLevel) {
        BlockPos hitPos = hit.getBlockPos();
        int limit = fireSpreadLimit(player, powerLevel);
        if (tryPlaceFire(level, hitPos.relative(hit.getDirection())) && limit <= 1) return;
        if (hit.getDirection() != Direction.UP && tryPlaceFire(level, hitPos.above()) && limit <= 1) return;
        int placed = 0;
        for (Direction direction : Direction.values()) {
            if (tryPlaceFire(level, hitPos.relative(direction)) && ++placed >= limit) return;
        }
    }

    /**
     * Places fire only into loaded air where it can survive; BaseFireBlock.getState picks the fire
     * variant suited to the block below.
     */
    private static boolean tryPlaceFire(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir()) return false;
        BlockState fire = BaseFireBlock.getState(level, pos);
        if (!fire.canSurvive(level, pos)) return false;
        level.setBlockAndUpdate(pos, fire);
        return true;
    }

    /**
     * Counts clear, tinted and every stained glass block or pane.
     */
    private static boolean isGlass(BlockState state) {
        return state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE) || state.is(Blocks.TINTED_GLASS)
                || state.getBlock() instanceof StainedGlassBlock
                || state.getBlock() instanceof StainedGlassPaneBlock;
    }

    private static boolean canPlaceFire(ServerPlayer player, int powerLevel) {
        return HeatVisionTuning.clamp(powerLevel) >= 3
                && HeatVisionPowerHandler.hasHeatUtility(player, "heat_vision.block_ignition");
    }

    private static boolean canDamageBlocks(ServerPlayer player, int powerLevel) {
        return HeatVisionTuning.clamp(powerLevel) >= 3
                && HeatVisionPowerHandler.hasHeatUtility(player, "heat_vision.block_ignition");
    }

    /**
     * Hardness cap per clamped level; without the block-ignition utility nothing can be broken.
     */
    private static float maxBreakHardness(ServerPlayer player, int powerLevel) {
        if (!HeatVisionPowerHandler.hasHeatUtility(player, "heat_vision.block_ignition")) return 0.0F;
        return switch (HeatVisionTuning.clamp(powerLevel)) {
            case 6 -> 50.0F;
            case 5 -> 6.0F;
            case 4 -> 2.8F;
            case 3 -> 1.25F;
            default -> 0.0F;
        };
    }

    /**
     * Number of fire blocks the neighbour loop may place per call; it is 0 without the utility or
     * below level 3.
     */
    private static int fireSpreadLimit(ServerPlayer player, int powerLevel) {
        if (!HeatVisionPowerHandler.hasHeatUtility(player, "heat_vision.block_ignition")) return 0;
        return switch (HeatVisionTuning.clamp(powerLevel)) {
            case 6 -> 5;
            case 5 -> 3;
            case 4 -> 2;
            case 3 -> 1;
            default -> 0;
        };
    }
}
