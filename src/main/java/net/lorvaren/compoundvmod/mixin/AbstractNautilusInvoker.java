/*
 * Lets mod code call AbstractNautilus's doPlayerRide with a player by casting a nautilus to this
 * Mixin-generated invoker interface.
 */
package net.lorvaren.compoundvmod.mixin;

import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractNautilus.class)
public interface AbstractNautilusInvoker {
    @Invoker("doPlayerRide")
    void compoundvmod$doPlayerRide(Player player);
}
