package net.lorvaren.compoundvmod.client.homelander.xray;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Harvests X-Ray geometry during the ordinary model submit: the parent
 * model, already posed for this frame, is handed to X-Ray capture
 * whenever the render state carries an X-Ray target id. This layer
 * draws nothing itself.
 */
public final class XRayCaptureLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {
    public XRayCaptureLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector submitNodeCollector,
                       int lightCoords, S state, float ageInTicks, float headRotationAgain) {
        // Only render states that carry an X-Ray target id are captured; all others cost one
        // lookup.
        Integer id = state.getData(XRayVision.KEY);
        if (id != null) {
            XRayVision.capture(id, getParentModel(), pose);
        }
    }
}
