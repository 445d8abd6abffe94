/*
 * Sends the exposure as a custom payload with the id compoundvmod:exposure_sync. CODEC pairs the
 * private write method with the private buffer constructor.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries the player's current exposure level.
 */
public record ExposureSyncPayload(float exposure) implements CustomPacketPayload {
	public static final Type<ExposureSyncPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "exposure_sync"));

	/**
	 * The wire form is a single 4-byte float, so write and the buffer constructor must change
	 * together if fields are added.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ExposureSyncPayload> CODEC = CustomPacketPayload.codec(
			ExposureSyncPayload::write,
			ExposureSyncPayload::new
	);

	private ExposureSyncPayload(RegistryFriendlyByteBuf buf) {
		this(buf.readFloat());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeFloat(this.exposure);
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
