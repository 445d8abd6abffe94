// Stand-in for Minecraft's blaze3d RenderPipeline: a named description made by a builder; no GPU state, inert.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;

    private RenderPipeline(Identifier location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    /**
     * This stub ignores the snippets and every builder setting but the location, so a built
     * pipeline carries only its identifier, unlike Minecraft, whose pipeline keeps its blend,
     * depth, cull and shader settings.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public record Snippet(String name) {
    }

    public static final class Builder {
        private Identifier location;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withShaderDefine(String name) {
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location);
        }
    }
}
