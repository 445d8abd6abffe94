/*
 * Sends a line of text and an int color as one custom payload. CODEC links write to the private
 * constructor, which must read the string before the int because the fields are positional.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WaterLifeDialoguePayload(String line, int color) implements CustomPacketPayload {
    public static final Type<WaterLifeDialoguePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "water_life_dialogue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WaterLifeDialoguePayload> CODEC = CustomPacketPayload.codec(
            WaterLifeDialoguePayload::write,
            WaterLifeDialoguePayload::new
    );

    private WaterLifeDialoguePayload(RegistryFriendlyByteBuf buf) {
        // The 220 cap must equal the one in write: readUtf rejects longer input, and writeUtf
        // fails to encode a longer line.
        this(buf.readUtf(220), buf.readInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(line, 220);
        // Color goes as a fixed four-byte int, not a VarInt, so every value costs the same.
        buf.writeInt(color);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
