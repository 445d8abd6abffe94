// Stand-in for Minecraft's IllagerRenderState: no fields are read by the mod.
package net.minecraft.client.renderer.entity.state;

public class IllagerRenderState extends LivingEntityRenderState {
}
