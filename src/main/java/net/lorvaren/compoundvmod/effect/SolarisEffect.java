/*
 * Beneficial mob effect with a fixed tint and only default tick behaviour.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class SolarisEffect extends MobEffect {
    public SolarisEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFBE45); // halo / corona colour
    }
}
