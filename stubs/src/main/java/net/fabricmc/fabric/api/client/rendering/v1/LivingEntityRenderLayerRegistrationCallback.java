// Stand-in for Fabric's LivingEntityRenderLayerRegistrationCallback: lets mods add layers to living entity renderers as they are built.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = EventFactory.createArrayBacked(
            LivingEntityRenderLayerRegistrationCallback.class,
            listeners -> (entityType, entityRenderer, registrationHelper, context) -> {
                for (LivingEntityRenderLayerRegistrationCallback listener : listeners) {
                    listener.registerRenderLayers(entityType, entityRenderer, registrationHelper, context);
                }
            });

    void registerRenderLayers(EntityType<? extends LivingEntity> entityType, LivingEntityRenderer<?, ?, ?> entityRenderer,
                              RegistrationHelper registrationHelper, EntityRendererProvider.Context context);

    interface RegistrationHelper {
        <S extends LivingEntityRenderState, M extends EntityModel<? super S>> void register(RenderLayer<S, M> layer);
    }
}
