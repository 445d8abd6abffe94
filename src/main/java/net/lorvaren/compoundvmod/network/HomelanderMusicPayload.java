/*
 * Defines an empty payload whose only information is its TYPE; write emits no bytes and the buffer
 * constructor reads none.
 */
package net.lorvaren.compoundvmod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: begin the Homelander music cue. Carries no data.
 */
public record HomelanderMusicPayload() implements CustomPacketPayload
{
    public static final Type<HomelanderMusicPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("compoundvmod", "homelander_music"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HomelanderMusicPayload> CODEC =
            CustomPacketPayload.codec(HomelanderMusicPayload::write, HomelanderMusicPayload::new);

    private HomelanderMusicPayload(RegistryFriendlyByteBuf buf)
    {
        this();
    }

    /**
     * Nothing is written because the record has no components, and the matching reader consumes
     * nothing, so the two stay in step.
     */
    private void write(RegistryFriendlyByteBuf buf)
    {
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
