/*
 * Filters the jump flag right after keyboard input is read each tick, but only in dough form. The
 * previous raw jump state and the remaining cooldown are static, so they are shared by every
 * KeyboardInput instance, and leaving dough form resets both.
 */
package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.VolatileClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While in dough form, jump input is only passed through on a fresh press
 * while on the ground, followed by a short cooldown, so holding jump does not
 * re-jump on every landing tick.
 */
@Mixin(KeyboardInput.class)
public abstract class VolatileInputMixin extends ClientInput {
    @Unique
    private static final int JUMP_COOLDOWN_TICKS = 10;

    @Unique
    private static boolean compoundvmod$wasJumpDown;

    @Unique
    private static int compoundvmod$jumpCooldown;

    @Inject(method = "tick", at = @At("TAIL"))
    private void compoundvmod$debounceCubeJump(CallbackInfo ci) {
        if (!VolatileClientState.doughForm()) {
            compoundvmod$wasJumpDown = false;
            compoundvmod$jumpCooldown = 0;
            return;
        }

        // The cooldown is decremented before the check. A jump sets it to 10, so the earliest next
        // allowed press comes 10 ticks later.
        if (compoundvmod$jumpCooldown > 0) {
            compoundvmod$jumpCooldown--;
        }

        Input keys = this.keyPresses;
        boolean rawJump = keys.jump();
        Minecraft client = Minecraft.getInstance();
        boolean allowJump = rawJump
                && !compoundvmod$wasJumpDown
                && compoundvmod$jumpCooldown <= 0
                && client.player != null && client.player.onGround();

        // The raw state is recorded even when the jump was refused, so a held key never fires once
        // the cooldown ends; it must be released and pressed again.
        compoundvmod$wasJumpDown = rawJump;
        if (allowJump) {
            compoundvmod$jumpCooldown = JUMP_COOLDOWN_TICKS;
        }

        // Since allowJump implies rawJump, the flags differ only when jump is pressed but refused;
        // that is the only case that needs a new Input.
        if (rawJump == allowJump) {
            return;
        }

        this.keyPresses = new Input(
                keys.forward(),
                keys.backward(),
                keys.left(),
                keys.right(),
                allowJump,
                keys.shift(),
                keys.sprint()
        );
    }
}
