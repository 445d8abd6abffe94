/*
 * Network form of a limb state's masks, tagged with the entity's network id and UUID.
 */
package net.lorvaren.compoundvmod.limb;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Server-to-client limb masks for one entity.
public record LimbSyncPayload(
		int entityId,
		UUID uuid,
		int disabledMask,
		int detachedMask
) implements CustomPacketPayload {
	public static final Type<LimbSyncPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("compoundvmod", "limbs")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, LimbSyncPayload> CODEC = CustomPacketPayload.codec(
			LimbSyncPayload::write,
			LimbSyncPayload::new
	);

	/**
	 * Decoded bytes go through the same normalization as LimbState, so stray head or torso bits
	 * from the wire are dropped.
	 */
	public LimbSyncPayload {
		detachedMask &= LimbRegion.DETACHABLE_MASK;
		disabledMask = (disabledMask | detachedMask) & LimbRegion.DETACHABLE_MASK;
	}

	/**
	 * Fields are read in the order write emits them; each mask fits one unsigned byte because
	 * normalization caps it at 0x3C.
	 */
	private LimbSyncPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readUUID(), buffer.readUnsignedByte(), buffer.readUnsignedByte());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeUUID(uuid);
		buffer.writeByte(disabledMask);
		buffer.writeByte(detachedMask);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
