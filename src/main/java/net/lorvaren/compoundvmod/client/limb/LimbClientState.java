/*
 * Keeps a client-side copy of each entity's synced disabled and detached limb masks, keyed by
 * network entity id, so renderers can look them up. The sync receiver fills it and sample reads
 * it. Every read or write first calls world, which empties the map when the client level object
 * changes. Unload events drop one entry and disconnect drops all of them. Each entry keeps the
 * entity's UUID, so an id reused by another entity reads as intact.
 */
package net.lorvaren.compoundvmod.client.limb;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.limb.LimbSyncPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;

/** Client-side mirror of the synced limb masks, keyed by entity id. */
public final class LimbClientState
{
    /**
     * A plain HashMap: the receiver defers its writes through client.execute, so payload updates
     * land on the client thread rather than the network thread.
     */
    private static final Map<Integer, Entry> MIRROR = new HashMap<>();
    private static ClientLevel level;

    private LimbClientState()
    {
    }

    /**
     * Compares by reference, so any new level instance, including a switch to or from null,
     * discards every entry recorded for the old one.
     */
    private static void world(final ClientLevel current)
    {
        if (current != level)
        {
            MIRROR.clear();
            level = current;
        }
    }

    /** The limb masks to render for {@code entity} (intact when unknown). */
    public static LimbRenderState sample(final LivingEntity entity)
    {
        world(Minecraft.getInstance().level);
        final Entry entry = MIRROR.get(entity.getId());

        // The UUID check guards id reuse: if id 57 is stored for one entity and a different entity
        // later gets id 57, the UUIDs differ and INTACT is returned.
        return entry != null && entry.uuid().equals(entity.getUUID()) ? entry.masks() : LimbRenderState.INTACT;
    }

    public static void register()
    {
        ClientPlayNetworking.registerGlobalReceiver(LimbSyncPayload.TYPE, (payload, context) -> context.client().execute(() ->
        {
            world(context.client().level);
            // Payloads that arrive while no level is loaded are dropped rather than stored against
            // a null level.
            if (level == null)
            {
                return;
            }

            // Both masks zero means nothing to draw differently, so the entry is removed instead
            // of stored; sample then answers INTACT from the miss.
            if ((payload.disabledMask() | payload.detachedMask()) == 0)
            {
                MIRROR.remove(payload.entityId());
            }
            else
            {
                MIRROR.put(payload.entityId(), new Entry(payload.uuid(),
                        new LimbRenderState(payload.disabledMask(), payload.detachedMask())));
            }
        }));

        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> MIRROR.remove(entity.getId()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> world(client.level));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
        {
            MIRROR.clear();
            level = null;
        });
    }

    private record Entry(UUID uuid, LimbRenderState masks)
    {
    }
}
