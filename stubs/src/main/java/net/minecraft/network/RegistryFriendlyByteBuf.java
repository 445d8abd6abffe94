// Stand-in for Minecraft's RegistryFriendlyByteBuf: the FriendlyByteBuf that play payloads are written to.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Carries no RegistryAccess here, unlike Minecraft's.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
