// Stand-in for Fabric's ClientEntityEvents: fired when an entity leaves the client level.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * Only ENTITY_UNLOAD is declared in this stub; Fabric's class also has ENTITY_LOAD.
 */
public final class ClientEntityEvents {
    public static final Event<Unload> ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            listeners -> (entity, level) -> {
                for (Unload listener : listeners) listener.onUnload(entity, level);
            });

    private ClientEntityEvents() {
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ClientLevel level);
    }
}
