// Stand-in for the game's interaction handling: what pressing use or attack does to what the player looks at
// (the entity or block within reach, else the held item), with Fabric's use and attack callbacks first.
package standin;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class Interactions {
    /**
     * The reach applies to entities as well; in survival the game reaches blocks at 4.5 but
     * entities only at 3.
     */
    private static final double REACH = 4.5;
    private static boolean useWasDown;
    private static boolean attackWasDown;

    private Interactions() {
    }

    /** After each client tick: a fresh press of use or attack acts once; releasing use stops using an item. */
    static void clientTick(Minecraft mc, ServerPlayer player) {
        boolean useDown = mc.options.keyUse.isDown();
        boolean attackDown = mc.options.keyAttack.isDown();
        // A held use key acts once here, unlike the game, which repeats use every few ticks while
        // the key stays down.
        if (useDown && !useWasDown) use(player);
        if (!useDown && useWasDown && player.isUsingItem()) player.stopUsingItem();
        if (attackDown && !attackWasDown) {
            HitResult hit = pick(player);
            if (hit instanceof EntityHitResult entityHit) attack(player, entityHit);
            else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) breakBlock(player, blockHit.getBlockPos());
        }
        useWasDown = useDown;
        attackWasDown = attackDown;
    }

    private static HitResult pick(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(REACH));
        BlockHitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double best = block.getType() == HitResult.Type.MISS ? REACH * REACH : eye.distanceToSqr(block.getLocation());
        EntityHitResult nearest = null;
        for (Entity entity : player.level().getEntities(player, player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0), e -> e.isAlive())) {
            Vec3 at = entity.getBoundingBox().clip(eye, end).orElse(null);
            if (at != null && eye.distanceToSqr(at) < best) {
                best = eye.distanceToSqr(at);
                nearest = new EntityHitResult(entity, at);
            }
        }
        return nearest != null ? nearest : block;
    }

    private static void use(ServerPlayer player) {
        // Only the main hand is tried, while the game also tries the off hand when the main hand
        // passes.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        HitResult hit = pick(player);
        if (hit instanceof EntityHitResult entityHit) {
            Entity target = entityHit.getEntity();
            InteractionResult result = UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, target, entityHit);
            if (result == InteractionResult.PASS && target instanceof LivingEntity living) {
                result = stack.interactLivingEntity(player, living, hand);
            }
            if (result == InteractionResult.PASS) result = target.interact(player, hand);
            if (result != InteractionResult.PASS) return;
        } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, blockHit);
            if (result == InteractionResult.PASS) {
                result = player.level().getBlockState(blockHit.getBlockPos()).useItemOn(stack, player.level(), player, hand, blockHit);
            }
            if (result != InteractionResult.PASS) return;
        }
        // An item on cooldown is not used.
        if (!stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack)) stack.use(player.level(), player, hand);
    }

    /** Attacking a block breaks it at once, unless a BEFORE listener refuses. */
    private static void breakBlock(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        // The block entity is always passed as null here, while Fabric passes the block's entity
        // when it has one.
        if (PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(player.level(), player, pos, state, null)) {
            player.level().destroyBlock(pos, true, player);
        }
    }

    private static void attack(ServerPlayer player, EntityHitResult hit) {
        InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, hit.getEntity(), hit);
        if (result == InteractionResult.PASS) player.attack(hit.getEntity());
    }
}
