/*
 * Carries a single notification event over the custom-payload channel: a kind code from the
 * constant list, a flag and a signed delta, written and read back in the same order. good() sorts
 * kind codes into good deeds and everything else.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ConduitNotifyPayload(int kind, boolean videoStyle, int delta)
        implements CustomPacketPayload {
    /**
     * Kind codes run from 0 to 20, and KINDS is the count, one past the last valid code. The kind
     * goes on the wire as one byte, and readByte is signed, so only values from 0 to 127 survive
     * the round trip unchanged.
     */
    public static final int EXECUTED = 0, SUBDUED = 1, VICTIM_KILLED = 2, VICTIM_RECOVERED = 3,
            RAMPAGE = 4, BOUND = 5, BURNED_OUT = 6, FROZEN = 7, SIPHONED = 8, RESTORED = 9,
            CIVILIAN_DRAINED = 10, CIVILIAN_PROTECTED = 11, GOLEM_DESTROYED = 12,
            COMPANION_KILLED = 13, COMPANION_SAVED = 14, RAID_REPELLED = 15, KILLING_SPREE = 16,
            HEROIC_STREAK = 17, INNOCENT_HARMED = 18, PLAYER_KILLED = 19, ENEMY_DEFEATED = 20,
            KINDS = 21;

    public static final Type<ConduitNotifyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "conduit_notify"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConduitNotifyPayload> CODEC = CustomPacketPayload.codec(
            ConduitNotifyPayload::write, ConduitNotifyPayload::new);

    /**
     * Shortcut for notifications without a delta, which then travels as 0.
     */
    public ConduitNotifyPayload(int kind, boolean videoStyle) {
        this(kind, videoStyle, 0);
    }

    private ConduitNotifyPayload(RegistryFriendlyByteBuf buf) {
        // Reads must mirror write(): the byte kind, then the boolean, then the VarInt delta.
        this(buf.readByte(), buf.readBoolean(), ByteBufCodecs.VAR_INT.decode(buf));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeBoolean(videoStyle);
        ByteBufCodecs.VAR_INT.encode(buf, delta);
    }

    /** Whether a notification kind counts as a good deed. */
    public static boolean good(int kind) {
        // Ten kinds count as good. Every other value, including unknown or out-of-range codes,
        // gives false. For example, SUBDUED (1) is good while EXECUTED (0) is not.
        return switch (kind) {
            case VICTIM_RECOVERED, RESTORED, BOUND, FROZEN, CIVILIAN_PROTECTED, SUBDUED,
                    COMPANION_SAVED, RAID_REPELLED, HEROIC_STREAK, ENEMY_DEFEATED -> true;
            default -> false;
        };
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
