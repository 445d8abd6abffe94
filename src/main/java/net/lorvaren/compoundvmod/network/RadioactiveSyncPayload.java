package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Syncs the Radioactive power state to the client: the charge, remaining cooldowns, a coarse state
 * (idle / gathering / discharging / overload) plus the current build and instability. State, build and
 * instability are sent as single bytes; build and instability are clamped to 0-255.
 */
public record RadioactiveSyncPayload(int charge, int blastCooldownTicks, int overloadCooldownTicks,
                                     int state, int build, int instability) implements CustomPacketPayload {

    /**
     * State is sent as one unsigned byte, so these constants must stay within 0-255.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_GATHERING = 1;
    public static final int STATE_DISCHARGING = 2;
    public static final int STATE_OVERLOAD = 3;

    public static final CustomPacketPayload.Type<RadioactiveSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "radioactive_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RadioactiveSyncPayload> CODEC =
            CustomPacketPayload.codec(RadioactiveSyncPayload::write, RadioactiveSyncPayload::new);

    private RadioactiveSyncPayload(RegistryFriendlyByteBuf buf) {
        // The three single-byte fields come back unsigned, always within 0-255.
        this(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUnsignedByte(),
                buf.readUnsignedByte(), buf.readUnsignedByte());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(charge);
        buf.writeVarInt(blastCooldownTicks);
        buf.writeVarInt(overloadCooldownTicks);
        // State is not clamped; only its low byte is sent.
        buf.writeByte(state);
        // Clamping keeps out-of-range values from wrapping, so 300 arrives as 255 and -5 arrives
        // as 0.
        buf.writeByte(Math.clamp(build, 0, 255));
        buf.writeByte(Math.clamp(instability, 0, 255));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
