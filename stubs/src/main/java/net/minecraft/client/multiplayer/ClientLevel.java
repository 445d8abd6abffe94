// Stand-in for Minecraft's ClientLevel: the client's view of a server level in the same process: its time, blocks and entities, with the local player in place of its server twin.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    /**
     * Entities and blocks are read from the server level here, while the game's client level holds
     * its own copies sent by the server.
     */
    private final Level source;
    private Map<Integer, Entity> loaded = new HashMap<>();

    /** The client level showing the given server level. */
    public ClientLevel(Level source) {
        super(true, source.dimension());
        this.source = source;
    }

    /** Once per client tick: fires ENTITY_UNLOAD for every entity that left the level since the last tick. */
    public void clientTick() {
        // Unloads are found by diffing ids once per tick here, not fired as each entity leaves as
        // in the game, and no load event fires.
        Map<Integer, Entity> now = new HashMap<>();
        for (Entity entity : entitiesForRendering()) now.put(entity.getId(), entity);
        for (Map.Entry<Integer, Entity> e : loaded.entrySet()) {
            if (!now.containsKey(e.getKey())) ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(e.getValue(), this);
        }
        loaded = now;
    }

    /** The local player stands in for its server twin; every other entity is shown as it is. */
    private static Entity shown(Entity entity) {
        LocalPlayer local = Minecraft.getInstance().player;
        return local != null && entity == local.serverPlayer() ? local : entity;
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public long getDayTime() {
        return source.getDayTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    @Override
    public Entity getEntity(int id) {
        Entity entity = source.getEntity(id);
        return entity == null ? null : shown(entity);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Entity entity = source.getEntity(uuid);
        return entity == null ? null : shown(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        List<Entity> all = new ArrayList<>();
        for (Entity entity : source.getAllEntities()) all.add(shown(entity));
        return all;
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return entitiesForRendering();
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : source.getEntities((Entity) null, box)) {
            Entity seen = shown(entity);
            if (seen != except && predicate.test(seen)) found.add(seen);
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : source.getEntities((Entity) null, box)) {
            T cast = test.tryCast(shown(entity));
            if (cast != null && predicate.test(cast)) found.add(cast);
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : source.getEntities((Entity) null, box)) {
            Entity seen = shown(entity);
            if (type.isInstance(seen) && predicate.test(type.cast(seen))) found.add(type.cast(seen));
        }
        return found;
    }

    /** The client players: in this single-player game, the local player. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entitiesForRendering()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }
}
