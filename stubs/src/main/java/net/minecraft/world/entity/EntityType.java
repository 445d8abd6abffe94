// Stand-in for Minecraft's EntityType: factory, category and size of a kind of entity; create() calls the factory.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * These are typed more loosely than in Minecraft, for example skeleton, blaze and slime as
     * plain Monster rather than their own classes.
     */
    public static final EntityType<Zombie> ZOMBIE = EntityTypes.ZOMBIE;
    public static final EntityType<Monster> SKELETON = EntityTypes.SKELETON;
    public static final EntityType<Spider> SPIDER = EntityTypes.SPIDER;
    public static final EntityType<Creeper> CREEPER = EntityTypes.CREEPER;
    public static final EntityType<EnderMan> ENDERMAN = EntityTypes.ENDERMAN;
    public static final EntityType<Monster> BLAZE = EntityTypes.BLAZE;
    public static final EntityType<Wolf> WOLF = EntityTypes.WOLF;
    public static final EntityType<Monster> SLIME = EntityTypes.SLIME;

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(Builder<T> builder, ResourceKey<EntityType<?>> key) {
        this.factory = builder.factory;
        this.category = builder.category;
        this.dimensions = builder.dimensions;
        this.fireImmune = builder.fireImmune;
        this.key = key;
    }

    public T create(Level level, EntitySpawnReason reason) {
        // Here the factory is called directly. Minecraft first returns null when the type's
        // feature flags are not enabled in the level.
        return this.factory.create(this, level);
    }

    public MobCategory getCategory() {
        return this.category;
    }

    public EntityDimensions getDimensions() {
        return this.dimensions;
    }

    public boolean fireImmune() {
        return this.fireImmune;
    }

    public Component getDescription() {
        return Component.translatable("entity." + this.key.identifier().getNamespace() + "." + this.key.identifier().getPath());
    }

    @Override
    public String toString() {
        return this.key.identifier().toString();
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = this.dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> noLootTable() {
            // The four steps from noLootTable to updateInterval record nothing here, whereas
            // Minecraft stores the loot, save, tracking-range and update-interval settings on the
            // type.
            return this;
        }

        public Builder<T> noSave() {
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(this, key);
        }
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
