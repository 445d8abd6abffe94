// Stand-in for Minecraft's RenderTypes: factories for the render types the mod asks for; each returns a named RenderType, inert.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderTypes {
    public static final RenderType LINES = RenderType.create("lines", null);

    /**
     * A new object per call, so equal textures give unequal types, unlike Minecraft, which caches
     * one per texture.
     */
    public static RenderType eyes(Identifier texture) {
        return RenderType.create("eyes:" + texture, null);
    }

    public static RenderType entityTranslucent(Identifier texture, boolean outline) {
        return RenderType.create("entity_translucent:" + texture, null);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return entityTranslucentEmissive(texture, true);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture, boolean outline) {
        return RenderType.create("entity_translucent_emissive:" + texture, null);
    }

    public static RenderType entityCutoutDissolve(Identifier texture, Identifier mask) {
        return RenderType.create("entity_cutout_dissolve:" + texture, null);
    }
}
