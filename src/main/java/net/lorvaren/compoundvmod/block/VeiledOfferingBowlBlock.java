/*
 * Lets an item placed in the altar become an offering for a nearby witness entity. Items that do
 * not convert to an offering are passed on, and on the client the use simply reports success. On
 * the server the closest living witness takes the offering and decides the interaction result.
 */
package net.lorvaren.compoundvmod.block;

import java.util.Comparator;

import net.lorvaren.compoundvmod.entity.witness.VeiledOffering;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The grove altar. An offering placed in it is taken by the nearest witness of the chorus, within
 * the 16 blocks that a chorus spans.
 */
public class VeiledOfferingBowlBlock extends Block {
    public VeiledOfferingBowlBlock(Properties properties) {
        super(properties);
    }

    /**
     * Searches a cube 16 blocks past the altar on each side, so a witness at a corner (about 28
     * blocks away) still counts. Ties go to whichever equally close witness the stream meets
     * first.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        VeiledOffering offering = VeiledOffering.from(stack);
        // Null means the stack is no offering, and PASS leaves the item to its normal use.
        if (offering == null) {
            return InteractionResult.PASS;
        }
        // A client-side player is never a ServerPlayer, so the client only reports success and the
        // witness search runs on the server alone.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        // Without a witness in reach the offering stays in hand.
        return level.getEntitiesOfClass(VeiledWitnessEntity.class, new AABB(pos).inflate(16.0D), LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(witness -> witness.distanceToSqr(pos.getCenter())))
                .map(witness -> witness.acceptAltarOffering(serverPlayer, stack, offering, pos))
                .orElse(InteractionResult.PASS);
    }
}
