/*
 * Converts the packets of one mod channel to and from CBOR bytes, with one serializer and byte
 * limit for client-to-server traffic and another for server-to-client. All four public methods go
 * through the shared encode and decode helpers, which enforce the limit for their direction.
 */
package win.lava.mod.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

public open class CborModProtocol<C2S : Any, S2C : Any>(
    final override public val channel: String,
    final override public val phase: ModPhase,
    private val c2s: KSerializer<C2S>,
    private val s2c: KSerializer<S2C>,
    serializersModule: SerializersModule = EmptySerializersModule(),
    final override public val maxC2SBytes: Int = 32_767,
    final override public val maxS2CBytes: Int = 1_048_576,
    ignoreUnknownKeys: Boolean = false,
) : ModProtocol<C2S, S2C> {
    init {
        // Limits outside these ranges, such as 0 or 40_000 for C2S, make construction throw
        // IllegalArgumentException.
        require(maxC2SBytes in 1..32_767) { "Invalid C2S payload limit" }
        require(maxS2CBytes in 1..1_048_576) { "Invalid S2C payload limit" }
    }

    private val cbor = Cbor {
        this.serializersModule = serializersModule
        this.ignoreUnknownKeys = ignoreUnknownKeys
    }

    final override fun encodeC2S(packet: C2S): ByteArray = encode(c2s, packet, maxC2SBytes)

    final override fun decodeC2S(bytes: ByteArray): C2S = decode(c2s, bytes, maxC2SBytes)

    final override fun encodeS2C(packet: S2C): ByteArray = encode(s2c, packet, maxS2CBytes)

    final override fun decodeS2C(bytes: ByteArray): S2C = decode(s2c, bytes, maxS2CBytes)

    private fun <T> encode(serializer: KSerializer<T>, packet: T, limit: Int): ByteArray =
        cbor.encodeToByteArray(serializer, packet).also {
            // The size is checked only after full encoding, so an oversized packet is serialized
            // first and then rejected.
            require(it.size <= limit) { "Mod payload exceeds encoded byte limit" }
        }

    private fun <T> decode(serializer: KSerializer<T>, bytes: ByteArray, limit: Int): T {
        // Checking before decoding rejects an oversized payload without parsing it.
        require(bytes.size <= limit) { "Mod payload exceeds encoded byte limit" }
        return cbor.decodeFromByteArray(serializer, bytes)
    }
}
