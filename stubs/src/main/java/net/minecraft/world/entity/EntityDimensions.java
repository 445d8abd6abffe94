// Stand-in for Minecraft's EntityDimensions: width, height and eye height of an entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's record, there is no attachments component, so attachment points are neither
 * carried nor scaled.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(this.width, this.height, eyeHeight, this.fixed);
    }

    public EntityDimensions scale(float factor) {
        if (this.fixed || factor == 1.0F) {
            return this;
        }
        return new EntityDimensions(this.width * factor, this.height * factor, this.eyeHeight * factor, false);
    }

    public AABB makeBoundingBox(Vec3 pos) {
        return this.makeBoundingBox(pos.x, pos.y, pos.z);
    }

    public AABB makeBoundingBox(double x, double y, double z) {
        double half = this.width / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + this.height, z + half);
    }
}
