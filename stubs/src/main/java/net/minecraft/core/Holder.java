// Stand-in for Minecraft's Holder: a registry entry (Reference, with key and value) or a bare value (Direct).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    boolean is(ResourceKey<T> key);

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        void bind(T value) {
            this.value = value;
        }

        public boolean isBound() {
            return value != null;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            // Membership is asked of the tag key itself, not of tags bound to this holder as in
            // Minecraft.
            return tag.contains(key.identifier());
        }

        @Override
        public boolean is(ResourceKey<T> otherKey) {
            return key == otherKey;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return false;
        }
    }
}
