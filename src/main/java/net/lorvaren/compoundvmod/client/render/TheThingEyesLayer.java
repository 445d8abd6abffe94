package net.lorvaren.compoundvmod.client.render;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Emissive eye glow overlaying the base model, using the eyes() render type
 * with a separate eye texture.
 */
public class TheThingEyesLayer extends EyesLayer<TheThingRenderState, TheThingModel> {

    /**
     * Built once and shared; the eyes() type draws this texture as full-bright over the base
     * model.
     */
    private static final RenderType EYES = RenderTypes.eyes(Identifier.fromNamespaceAndPath(
            "compoundvmod", "textures/entity/the_thing/the_thing_eyes.png"));

    public TheThingEyesLayer(RenderLayerParent<TheThingRenderState, TheThingModel> parent) {
        super(parent);
    }

    @Override
    public RenderType renderType() {
        return EYES;
    }
}
