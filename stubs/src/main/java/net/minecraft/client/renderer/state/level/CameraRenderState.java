// Stand-in for Minecraft's CameraRenderState: the camera position and culling frustum of a frame, as plain fields.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Frustum cullFrustum = new Frustum();
}
