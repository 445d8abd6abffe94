/*
 * Carries a radioactive beam event under the id compoundvmod:radioactive_beam: the player UUID,
 * start and end points, and power. Encoding goes through write and decoding through the private
 * buffer constructor, which must read the fields in the order they are written.
 */
package net.lorvaren.compoundvmod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record RadioactiveBeamPayload(UUID playerId, Vec3 start, Vec3 end, int power) implements CustomPacketPayload {
	public static final Type<RadioactiveBeamPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "radioactive_beam"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RadioactiveBeamPayload> CODEC = CustomPacketPayload.codec(
			RadioactiveBeamPayload::write,
			RadioactiveBeamPayload::new
	);

	private RadioactiveBeamPayload(RegistryFriendlyByteBuf buf) {
		// Arguments are evaluated left to right, so the two readVec3 calls take start before end,
		// matching write.
		this(buf.readUUID(), readVec3(buf), readVec3(buf), buf.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUUID(this.playerId);
		writeVec3(buf, this.start);
		writeVec3(buf, this.end);
		// The message is 16 bytes of UUID and 48 bytes of doubles, followed by power as a VarInt
		// of one to five bytes, with five used for any negative value.
		buf.writeVarInt(this.power);
	}

	private static Vec3 readVec3(RegistryFriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	private static void writeVec3(RegistryFriendlyByteBuf buf, Vec3 vec) {
		buf.writeDouble(vec.x);
		buf.writeDouble(vec.y);
		buf.writeDouble(vec.z);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
