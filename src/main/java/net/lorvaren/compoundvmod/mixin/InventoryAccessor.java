/*
 * Mixin accessor that reads and writes Inventory's selected slot index; @Mutable lets the setter
 * write it even if the field is declared final.
 */
package net.lorvaren.compoundvmod.mixin;

import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Inventory.class)
public interface InventoryAccessor {
    @Accessor("selected")
    int compoundvmod$getSelected();

    @Mutable
    @Accessor("selected")
    void compoundvmod$setSelected(int selected);
}
