// Stand-in for Fabric's ServerMobEffectEvents: ALLOW_ADD asked before an effect is added; stops at the first false.
package net.fabricmc.fabric.api.entity.event.v1.effect;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fabric also has events for after an effect is added and for its removal; this stub has only
 * ALLOW_ADD.
 */
public final class ServerMobEffectEvents {
    private ServerMobEffectEvents() {
    }

    public static final Event<AllowAdd> ALLOW_ADD = EventFactory.createArrayBacked(AllowAdd.class, listeners -> (effectInstance, entity, context) -> {
        for (AllowAdd l : listeners) {
            if (!l.allowAdd(effectInstance, entity, context)) return false;
        }
        return true;
    });

    @FunctionalInterface
    public interface AllowAdd {
        boolean allowAdd(MobEffectInstance effectInstance, LivingEntity entity, EffectEventContext context);
    }
}
