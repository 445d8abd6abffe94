// Stand-in for Minecraft's FlyingMoveControl: a MoveControl for flyers (records the wanted position only).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class FlyingMoveControl extends MoveControl {
    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        // maxTurn and hoversInPlace are ignored, unlike in Minecraft.
        super(mob);
    }
}
