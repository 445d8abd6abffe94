/*
 * Sends a Homelander action code with a direction vector, writing the code as a VarInt and the
 * vector as three floats. A one-argument constructor uses Vec3.ZERO for actions given no
 * direction. Read and write keep the order code, x, y, z.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Client → server: trigger a Homelander power.
 */
public record HomelanderActionPayload(int action, Vec3 direction) implements CustomPacketPayload
{
    /**
     * Codes 0 to 7 run in declaration order, and every code carries a direction, even when it is
     * zero.
     */
    public static final int GRAB_TOGGLE = 0;
    public static final int START_THROW_CHARGE = 1;
    public static final int RELEASE_THROW = 2;
    public static final int FLIGHT_DASH = 3;
    public static final int START_CRUISE = 4;
    public static final int STOP_CRUISE = 5;
    public static final int SUPER_PUNCH = 6;
    public static final int HEAD_CRUSH = 7;

    public static final Type<HomelanderActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "homelander_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HomelanderActionPayload> CODEC =
            CustomPacketPayload.codec(HomelanderActionPayload::write, HomelanderActionPayload::new);

    public HomelanderActionPayload(int action)
    {
        this(action, Vec3.ZERO);
    }

    private HomelanderActionPayload(RegistryFriendlyByteBuf buf)
    {
        // Each component is narrowed to float on write, so a direction comes back with float
        // precision rather than the exact double that was sent.
        this(buf.readVarInt(), new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }

    private void write(RegistryFriendlyByteBuf buf)
    {
        buf.writeVarInt(this.action);
        // direction must be non-null, since its components are read here.
        buf.writeFloat((float) this.direction.x);
        buf.writeFloat((float) this.direction.y);
        buf.writeFloat((float) this.direction.z);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
