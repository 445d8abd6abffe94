// Stand-in for Minecraft's SkeletonRenderState: no fields are read by the mod.
package net.minecraft.client.renderer.entity.state;

public class SkeletonRenderState extends HumanoidRenderState {
}
