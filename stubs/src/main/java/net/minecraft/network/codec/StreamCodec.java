// Stand-in for Minecraft's stream codec: reads a value from a buffer and writes it back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
