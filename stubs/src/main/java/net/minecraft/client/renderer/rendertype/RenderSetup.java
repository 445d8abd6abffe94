// Stand-in for Minecraft's RenderSetup: the builder calls the mod makes when describing a render type; inert.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    private RenderSetup() {
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder();
    }

    public static class RenderSetupBuilder {
        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup();
        }
    }
}
