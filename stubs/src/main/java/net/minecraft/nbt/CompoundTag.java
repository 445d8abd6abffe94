// Stand-in for Minecraft's CompoundTag: named NBT values kept in insertion order.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public void putInt(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof NumericTag n ? n.box().intValue() : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return tags.get(key) instanceof NumericTag n ? n.box().longValue() : fallback;
    }

    public float getFloatOr(String key, float fallback) {
        return tags.get(key) instanceof NumericTag n ? n.box().floatValue() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tags.get(key) instanceof NumericTag n ? n.box().byteValue() != 0 : fallback;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /**
     * Gives Java map text such as {a=IntTag[value=1]}, not the game's SNBT form {a:1}.
     */
    @Override
    public String toString() {
        return tags.toString();
    }
}
