// Stand-in for Fabric's FabricDefaultAttributeRegistry: puts an entity type's default attributes into DefaultAttributes.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/**
 * A second registration for a type throws here, where Fabric replaces the earlier one instead.
 */
public final class FabricDefaultAttributeRegistry {
    private FabricDefaultAttributeRegistry() {
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        if (DefaultAttributes.getSupplier(type) != null) {
            throw new IllegalStateException("Default attributes already registered for " + type);
        }
        DefaultAttributes.put(type, builder.build());
    }
}
