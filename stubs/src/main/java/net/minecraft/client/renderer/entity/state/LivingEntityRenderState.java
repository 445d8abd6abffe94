// Stand-in for Minecraft's LivingEntityRenderState: body/head rotation and walk animation fields of a living entity's frame.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isInvisibleToPlayer;
}
