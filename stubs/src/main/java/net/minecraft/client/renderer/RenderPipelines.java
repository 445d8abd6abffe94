// Stand-in for Minecraft's RenderPipelines: the named pipelines the mod uses, and register() which hands a pipeline back; inert.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public class RenderPipelines {
    public static final RenderPipeline.Snippet ENTITY_EMISSIVE_SNIPPET = new RenderPipeline.Snippet("entity_emissive");
    public static final RenderPipeline GUI_TEXTURED = named("pipeline/gui_textured");
    public static final RenderPipeline CROSSHAIR = named("pipeline/crosshair");

    private static RenderPipeline named(String path) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace(path)).build();
    }

    /**
     * Nothing is stored here, while Minecraft records each registered pipeline by its location.
     */
    public static RenderPipeline register(RenderPipeline pipeline) {
        return pipeline;
    }
}
