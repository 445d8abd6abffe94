// Stand-in for Minecraft's LookControl: records the point the mob wants to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected boolean lookAtRequested;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float maxYRotSpeed, float maxXRotSpeed) {
        this.setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), maxYRotSpeed, maxXRotSpeed);
    }

    public void setLookAt(double x, double y, double z) {
        this.setLookAt(x, y, z, 10.0F, 40.0F);
    }

    /**
     * The speeds are ignored and nothing turns the head here, unlike Minecraft, which rotates it
     * each tick.
     */
    public void setLookAt(double x, double y, double z, float maxYRotSpeed, float maxXRotSpeed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.lookAtRequested = true;
    }
}
