// Stand-in for Fabric's EffectEventContext: the source entity of an effect change, if any.
package net.fabricmc.fabric.api.entity.event.v1.effect;

import net.minecraft.world.entity.Entity;

public record EffectEventContext(Entity source) {
}
