// Stand-in for Fabric's LevelRenderContext: what a level render event gets; the stand-in never renders a level.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
    Minecraft client();

    PoseStack poseStack();

    MultiBufferSource.BufferSource bufferSource();

    SubmitNodeCollector submitNodeCollector();

    LevelRenderState levelState();
}
