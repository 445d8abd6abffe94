// Stand-in for Minecraft's FloatGoal: active while the mob is in water (the jumping itself is physics and not simulated).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        // Unlike Minecraft, this does not call setCanFloat(true) on the mob's navigation.
        this.setFlags(EnumSet.of(Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return this.mob.isInWater() || this.mob.isInLava();
    }
}
