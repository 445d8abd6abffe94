// Stand-in for Minecraft's ValueOutput: where an entity writes its saved fields; backed by a CompoundTag.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public interface ValueOutput {
    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    static ValueOutput of(CompoundTag tag) {
        return new ValueOutput() {
            public void putInt(String key, int value) {
                tag.putInt(key, value);
            }

            public void putLong(String key, long value) {
                tag.putLong(key, value);
            }

            public void putFloat(String key, float value) {
                tag.putFloat(key, value);
            }
        };
    }
}
