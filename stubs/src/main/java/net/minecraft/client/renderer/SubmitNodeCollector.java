// Stand-in for Minecraft's SubmitNodeCollector: the submit calls the mod makes; the stand-in collector (NONE) drops them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SubmitNodeCollector {
    SubmitNodeCollector NONE = new SubmitNodeCollector() {
    };

    /**
     * Returns this same collector, so no ordering is kept, unlike Minecraft, which returns the
     * collection for that order.
     */
    default SubmitNodeCollector order(int order) {
        return this;
    }

    default void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    default <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int color, TextureAtlasSprite sprite) {
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer output);
    }
}
