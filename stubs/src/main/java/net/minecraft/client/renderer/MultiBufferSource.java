// Stand-in for Minecraft's MultiBufferSource: hands out vertex consumers per render type; the stand-in buffers drop every vertex.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    public static class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return VertexConsumer.NO_OP;
        }

        /**
         * Nothing is drawn here, unlike Minecraft.
         */
        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
