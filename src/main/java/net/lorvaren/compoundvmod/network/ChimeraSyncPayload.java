/*
 * Bundles a snapshot of chimera state as a custom payload of type compoundvmod:chimera_sync. It
 * holds the active form id, the morph and surge flags, the selected slot, the morph tick count,
 * per-slot form ids, tiers and imprint ticks, and the copied power's name and tick count. CODEC
 * joins write and the private buffer constructor, which must agree field by field on order and
 * encoding. The codec does not check that the three arrays have the same length.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChimeraSyncPayload(int activeFormId,
                                 boolean morphed,
                                 boolean surge,
                                 int selectedSlot,
                                 int morphTicks,
                                 byte[] formIds,
                                 byte[] tiers,
                                 int[] imprintTicks,
                                 String copiedPowerName,
                                 int copiedPowerTicks) implements CustomPacketPayload {
    public static final Type<ChimeraSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "chimera_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChimeraSyncPayload> CODEC = CustomPacketPayload.codec(
            (ChimeraSyncPayload p, RegistryFriendlyByteBuf buf) -> p.write(buf),
            ChimeraSyncPayload::new);

    /**
     * Decodes in exactly the order write emits: scalars first, then the two length-prefixed byte
     * arrays, the int array, the string and the final VarInt.
     */
    private ChimeraSyncPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readVarInt(),
                readBytes(buf),
                readBytes(buf),
                readInts(buf),
                buf.readUtf(64),
                buf.readVarInt());
    }

    private static byte[] readBytes(RegistryFriendlyByteBuf buf) {
        // Each array is prefixed by its VarInt length, so an empty array costs a single byte.
        int len = buf.readVarInt();
        byte[] data = new byte[len];
        buf.readBytes(data);
        return data;
    }

    private static int[] readInts(RegistryFriendlyByteBuf buf) {
        int len = buf.readVarInt();
        int[] data = new int[len];
        for (int i = 0; i < len; i++) {
            data[i] = buf.readVarInt();
        }
        return data;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(activeFormId);
        buf.writeBoolean(morphed);
        buf.writeBoolean(surge);
        buf.writeVarInt(selectedSlot);
        buf.writeVarInt(morphTicks);
        writeBytes(buf, formIds);
        writeBytes(buf, tiers);
        writeInts(buf, imprintTicks);
        // Null is sent as the empty string, so a decoded payload never holds a null name.
        buf.writeUtf(copiedPowerName == null ? "" : copiedPowerName, 64);
        buf.writeVarInt(copiedPowerTicks);
    }

    private static void writeBytes(RegistryFriendlyByteBuf buf, byte[] data) {
        // Null arrays are sent as length 0 and arrive as empty arrays, not null.
        byte[] safe = data == null ? new byte[0] : data;
        buf.writeVarInt(safe.length);
        buf.writeBytes(safe);
    }

    /**
     * Each element is its own VarInt, so small tick counts take a byte or two while negative ones
     * take five.
     */
    private static void writeInts(RegistryFriendlyByteBuf buf, int[] data) {
        int[] safe = data == null ? new int[0] : data;
        buf.writeVarInt(safe.length);
        for (int value : safe) {
            buf.writeVarInt(value);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
