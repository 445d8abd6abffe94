// Stand-in for Minecraft's LivingEntityRenderer: a model, its layers and the rotation fields of the render state; draws nothing.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() {
        return model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        float bodyRot = entity.yBodyRotO + (entity.yBodyRot - entity.yBodyRotO) * partialTick;
        // Plain lerp, where Minecraft uses rotLerp: from 350 to 10 at half a tick this gives 180,
        // not 0.
        float headRot = entity.yHeadRotO + (entity.yHeadRot - entity.yHeadRotO) * partialTick;
        state.bodyRot = bodyRot;
        // Not wrapped to -180..180 as Minecraft does.
        state.yRot = headRot - bodyRot;
        state.xRot = entity.getXRot(partialTick);
    }

    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float entityScale) {
    }
}
