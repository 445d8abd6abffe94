// Stand-in for Minecraft's EntityRenderDispatcher: answers whether an entity would be drawn (its box inside the frustum).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public boolean shouldRender(Entity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The camera position is ignored here.
        return frustum.isVisible(entity.getBoundingBox());
    }
}
