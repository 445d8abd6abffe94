/*
 * Registers a use-block callback that waxes zinc blocks with a honeycomb and scrapes them with an
 * axe, acting only on the server. It reads ZincWeatheringBlock's waxed, unwaxed and previous
 * lookups to pick the new state, then apply swaps the block and plays sound and particles. When no
 * rule matches it returns PASS so other handlers and normal item use proceed.
 */
package net.lorvaren.compoundvmod.block;

import java.util.Optional;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ZincWeatheringHandler {
    private ZincWeatheringHandler() {}

    public static void register() {
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            // Client side, or a player or level that is not the server type, passes; the rest
            // needs the server types for sounds and particles.
            if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }

            BlockPos pos = hitResult.getBlockPos();
            BlockState current = level.getBlockState(pos);
            ItemStack held = player.getItemInHand(hand);
            // Spectators and players not allowed to use the item at this spot leave the block
            // untouched.
            if (player.isSpectator() || !player.mayUseItemAt(pos, hitResult.getDirection(), held)) {
                return InteractionResult.PASS;
            }

            // A honeycomb on a block with no waxed form falls through; it is not an axe, so the
            // callback ends in PASS.
            if (held.is(Items.HONEYCOMB)) {
                Optional<BlockState> waxed = ZincWeatheringBlock.waxed(current);
                if (waxed.isPresent()) {
                    apply(serverLevel, serverPlayer, pos, waxed.get(), SoundEvents.HONEYCOMB_WAX_ON, true);
                    if (!player.isCreative()) {
                        held.shrink(1);
                    }
                    return InteractionResult.SUCCESS_SERVER;
                }
            }

            if (held.is(ItemTags.AXES)) {
                Optional<BlockState> unwaxed = ZincWeatheringBlock.unwaxed(current);
                // Unwaxing wins over scraping: an axe on waxed dull zinc gives dull zinc, an axe
                // on patinated zinc steps back to dull, and clean zinc has neither and passes.
                Optional<BlockState> scraped = unwaxed.isPresent()
                        ? unwaxed
                        : ZincWeatheringBlock.previous(current);

                if (scraped.isPresent()) {
                    SoundEvent sound = unwaxed.isPresent() ? SoundEvents.AXE_WAX_OFF : SoundEvents.AXE_SCRAPE;
                    apply(serverLevel, serverPlayer, pos, scraped.get(), sound, false);
                    if (!player.isCreative()) {
                        // Outside creative mode an axe loses one durability per use, just as a
                        // honeycomb is consumed one per waxing.
                        held.hurtAndBreak(1, player, hand);
                    }
                    return InteractionResult.SUCCESS_SERVER;
                }
            }

            return InteractionResult.PASS;
        });
    }

    private static void apply(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, SoundEvent sound, boolean waxing) {
        level.setBlock(pos, state, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
        level.playSound(null, pos, sound, SoundSource.BLOCKS, 1.0F, 1.0F);
        // The particle follows the mode: waxing gives WAX_ON, otherwise comparing the sound picks
        // WAX_OFF or SCRAPE, so callers pass AXE_WAX_OFF exactly when unwaxing; 12 particles
        // spread 0.35 around the block centre.
        level.sendParticles(
                waxing
                        ? ParticleTypes.WAX_ON
                        : sound == SoundEvents.AXE_WAX_OFF ? ParticleTypes.WAX_OFF : ParticleTypes.SCRAPE,
                pos.getX() + 0.5,
                pos.getY() + 0.5,
                pos.getZ() + 0.5,
                12,
                0.35,
                0.35,
                0.35,
                0.02);
    }
}
