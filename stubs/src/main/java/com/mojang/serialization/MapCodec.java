// Stand-in for DataFixerUpper's MapCodec: encodes a value as named fields of a map (a record field).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /**
     * Uses a plain String-keyed map where DataFixerUpper's MapCodec uses RecordBuilder and
     * MapLike.
     */
    public abstract <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> fields);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields);

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> DataResult<Void> encode(A ignored, DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(null);
            }

            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(value.get());
            }
        };
    }

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
