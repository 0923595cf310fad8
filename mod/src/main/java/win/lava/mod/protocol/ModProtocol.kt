/*
 * Describes a mod channel by name, phase and per-direction byte limits, with byte-array encode and
 * decode for each direction.
 */
package win.lava.mod.protocol

public interface ModProtocol<C2S : Any, S2C : Any> {
    public val channel: String
    public val phase: ModPhase
    public val maxC2SBytes: Int
    public val maxS2CBytes: Int

    public fun encodeC2S(packet: C2S): ByteArray
    public fun decodeC2S(bytes: ByteArray): C2S
    public fun encodeS2C(packet: S2C): ByteArray
    public fun decodeS2C(bytes: ByteArray): S2C
}
