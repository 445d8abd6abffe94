// Stand-in for Minecraft's StreamCodec: writes a value to and reads it back from a buffer.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
