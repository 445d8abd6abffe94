// Stand-in for Minecraft's ValueInput: where an entity reads its saved fields back; backed by a CompoundTag.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public interface ValueInput {
    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    static ValueInput of(CompoundTag tag) {
        return new ValueInput() {
            public int getIntOr(String key, int fallback) {
                return tag.getIntOr(key, fallback);
            }

            public long getLongOr(String key, long fallback) {
                return tag.getLongOr(key, fallback);
            }

            public float getFloatOr(String key, float fallback) {
                return tag.getFloatOr(key, fallback);
            }
        };
    }
}
