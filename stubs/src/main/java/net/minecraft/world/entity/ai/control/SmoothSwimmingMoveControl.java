// Stand-in for Minecraft's SmoothSwimmingMoveControl: a MoveControl for swimmers (records the wanted position only).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class SmoothSwimmingMoveControl extends MoveControl {
    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier,
            float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
    }
}
