// Stand-in for Minecraft's UUIDUtil: the UUID codec (four ints, as the game stores UUIDs).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;
import java.util.UUID;

public final class UUIDUtil {
    /**
     * Encodes a list of ints, where the game's codec encodes an int stream.
     */
    public static final Codec<UUID> CODEC = Codec.INT.listOf()
            .validate(ints -> ints.size() == 4 ? DataResult.success(ints) : DataResult.error(() -> "UUID needs 4 ints, got " + ints.size()))
            .xmap(ints -> new UUID((long) ints.get(0) << 32 | ints.get(1) & 0xFFFFFFFFL, (long) ints.get(2) << 32 | ints.get(3) & 0xFFFFFFFFL),
                    uuid -> List.of((int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                            (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()));
}
