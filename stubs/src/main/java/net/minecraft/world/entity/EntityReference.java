// Stand-in for Minecraft's EntityReference: a UUID reference to an entity, resolved in a level when needed.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class EntityReference<StoredEntityType extends UniquelyIdentifyable> {
    private final UUID uuid;
    private StoredEntityType entity;

    private EntityReference(StoredEntityType entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public static <T extends UniquelyIdentifyable> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity);
    }

    public UUID getUUID() {
        return this.uuid;
    }

    @SuppressWarnings("unchecked")
    public StoredEntityType getEntity(Level level) {
        if (this.entity instanceof Entity e && e.isRemoved()) {
            this.entity = null;
        }
        if (this.entity == null && level instanceof ServerLevel serverLevel
                && serverLevel.getEntity(this.uuid) instanceof UniquelyIdentifyable found) {
            this.entity = (StoredEntityType) found;
        }
        return this.entity;
    }
}
