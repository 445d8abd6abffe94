// Stand-in for Minecraft's EntityTypeTest: a class filter that casts matching entities.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return entity -> type.isInstance(entity) ? type.cast(entity) : null;
    }

    T tryCast(B entity);
}
