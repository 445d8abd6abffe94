/*
 * Mixin accessor that replaces the Options keyMappings array outright; @Mutable allows the write
 * even if the field is declared final.
 */
package net.lorvaren.compoundvmod.mixin;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Options.class)
public interface OptionsAccessor {
    @Mutable
    @Accessor("keyMappings")
    void compoundvmod$setKeyMappings(KeyMapping[] keyMappings);
}
