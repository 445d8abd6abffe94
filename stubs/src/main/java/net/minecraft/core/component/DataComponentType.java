// Stand-in for Minecraft's DataComponentType: a typed key for an item's component map, with its codecs.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    Codec<T> codec();

    StreamCodec<?, T> streamCodec();

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    final class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<?, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<?, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * Unlike the game, no stream codec is derived from the persistent codec when none is set.
         */
        public DataComponentType<T> build() {
            Codec<T> c = codec;
            StreamCodec<?, T> s = streamCodec;
            return new DataComponentType<>() {
                public Codec<T> codec() {
                    return c;
                }

                public StreamCodec<?, T> streamCodec() {
                    return s;
                }
            };
        }
    }
}
