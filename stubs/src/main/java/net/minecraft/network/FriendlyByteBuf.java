// Stand-in for Minecraft's packet buffer: a Netty buffer with the reads and writes the codecs use.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public void readBytes(byte[] bytes) {
        source.readBytes(bytes);
    }

    public void writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
    }

    /** A string as a two-byte length and UTF-8 bytes. */
    public String readUtf() {
        // The game prefixes a VarInt length and enforces a maximum.
        byte[] bytes = new byte[source.readUnsignedShort()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        source.writeShort(bytes.length);
        source.writeBytes(bytes);
    }
}
