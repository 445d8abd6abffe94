// Stand-in for DataFixerUpper's Codec: encodes to and decodes from any DynamicOps form.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, n -> n.byteValue() != 0);
    Codec<Integer> INT = primitive(DynamicOps::createInt, Number::intValue);
    Codec<Long> LONG = primitive(DynamicOps::createLong, Number::longValue);
    Codec<Float> FLOAT = primitive(DynamicOps::createFloat, Number::floatValue);
    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    interface Writer<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    private static <A> Codec<A> primitive(Writer<A> writer, Function<Number, A> reader) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return DataResult.success(writer.write(ops, value));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(reader);
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A ignored) {
                return DataResult.success(ops.createMap(Map.of()));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return DataResult.success(value);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> map) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : map.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, entry.getValue());
                    if (key.isError()) return key.map(k -> null);
                    if (value.isError()) return value;
                    out.put(key.result().orElse(null), value.result().orElse(null));
                }
                return DataResult.success(ops.createMap(out));
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(in -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> entry : in.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(entry.getKey()));
                        DataResult<V> value = valueCodec.parse(ops, entry.getValue());
                        // The first bad key or value ends decoding with a bare error.
                        // DataFixerUpper's map codec reads past failed entries and keeps the good
                        // ones as a partial result.
                        if (key.isError()) return key.map(k -> null);
                        if (value.isError()) return value.map(v -> null);
                        out.put(key.result().orElse(null), value.result().orElse(null));
                    }
                    return DataResult.success(Map.copyOf(out));
                });
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> list) {
                List<T> out = new ArrayList<>();
                for (A value : list) {
                    DataResult<T> encoded = element.encodeStart(ops, value);
                    if (encoded.isError()) return encoded;
                    out.add(encoded.result().orElse(null));
                }
                return DataResult.success(ops.createList(out));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(in -> {
                    List<A> out = new ArrayList<>();
                    for (T value : in) {
                        DataResult<A> decoded = element.parse(ops, value);
                        // The first bad element ends decoding with no partial list.
                        // DataFixerUpper's list codec reads every element and keeps the decoded
                        // ones as a partial result.
                        if (decoded.isError()) return decoded.map(v -> null);
                        out.add(decoded.result().orElse(null));
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return base.encodeStart(ops, from.apply(value));
            }

            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).map(to);
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        Codec<A> base = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return check.apply(value).flatMap(v -> base.encodeStart(ops, v));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(check);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> base = this;
        return new MapCodec<>() {
            public <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> fields) {
                return base.encodeStart(ops, value).map(encoded -> {
                    fields.put(name, encoded);
                    return null;
                });
            }

            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
                T input = fields.get(name);
                if (input == null) return DataResult.error(() -> "No key " + name + " in MapLike");
                return base.parse(ops, input);
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> base = this;
        return new MapCodec<>() {
            public <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> fields) {
                if (Objects.equals(value, defaultValue)) return DataResult.success(null);
                return base.encodeStart(ops, value).map(encoded -> {
                    fields.put(name, encoded);
                    return null;
                });
            }

            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
                T input = fields.get(name);
                return input == null ? DataResult.success(defaultValue) : base.parse(ops, input);
            }
        };
    }
}
