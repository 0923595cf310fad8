/*
 * Carries a mod message as raw bytes tagged with its payload type. Its codec copies the bytes in
 * and out unchanged, under a size limit.
 */
package win.lava.mod.fabric

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RawModPayload(
    private val payloadType: CustomPacketPayload.Type<RawModPayload>,
    val bytes: ByteArray,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RawModPayload> = payloadType

    companion object {
        fun codec(
            type: CustomPacketPayload.Type<RawModPayload>,
            limit: Int,
        ): StreamCodec<FriendlyByteBuf, RawModPayload> =
            object : StreamCodec<FriendlyByteBuf, RawModPayload> {
                // Takes every remaining readable byte as the payload, so no length prefix is read.
                // More than limit bytes throws IllegalArgumentException before anything is copied.
                override fun decode(buffer: FriendlyByteBuf): RawModPayload {
                    val size = buffer.readableBytes()
                    require(size <= limit) { "Mod payload exceeds encoded byte limit" }
                    val bytes = ByteArray(size)
                    buffer.readBytes(bytes)
                    return RawModPayload(type, bytes)
                }

                override fun encode(buffer: FriendlyByteBuf, payload: RawModPayload) {
                    // Oversized payloads are rejected on write as well; for example, 40000 bytes
                    // against a limit of 32767 throws.
                    require(payload.bytes.size <= limit) { "Mod payload exceeds encoded byte limit" }
                    buffer.writeBytes(payload.bytes)
                }
            }
    }
}
