/*
 * Sends one of four Graviton ability codes as a fixed four-byte int, with CODEC joining the buffer
 * constructor to write.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: invoke a Graviton ability. */
public record GravitonActionPayload(int action) implements CustomPacketPayload
{
    /**
     * Codes run from 0 to 3 in declaration order; the codec itself passes any int through
     * unchanged.
     */
    public static final int GRAVITY_SLAM = 0;
    public static final int SINGULARITY = 1;
    public static final int ZERO_G_FIELD = 2;
    public static final int METEOR = 3;

    public static final Type<GravitonActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "graviton_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GravitonActionPayload> CODEC =
            CustomPacketPayload.codec(GravitonActionPayload::write, GravitonActionPayload::new);

    /**
     * readInt and writeInt always use four bytes, unlike the VarInt used by the other payloads
     * here, so both sides must keep this width.
     */
    private GravitonActionPayload(RegistryFriendlyByteBuf buf) { this(buf.readInt()); }
    private void write(RegistryFriendlyByteBuf buf) { buf.writeInt(this.action); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
