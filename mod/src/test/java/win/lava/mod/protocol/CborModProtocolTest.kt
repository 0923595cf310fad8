/*
 * Unit tests for CborModProtocol alone: the limits its constructor accepts, size checks on encode
 * and decode, and strict handling of unknown keys.
 */
package win.lava.mod.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.cbor.Cbor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

@Serializable
data class Note(val text: String)

@Serializable
data class LongNote(val text: String, val extra: Int)

class CborModProtocolTest {
    private fun protocol(maxC2S: Int = 32_767, maxS2C: Int = 1_048_576, ignoreUnknownKeys: Boolean = false) =
        CborModProtocol("test:notes", ModPhase.CONFIGURATION, Note.serializer(), Note.serializer(),
            maxC2SBytes = maxC2S, maxS2CBytes = maxS2C, ignoreUnknownKeys = ignoreUnknownKeys)

    @Test
    fun `limits stay within what each direction allows`() {
        // Each direction must allow at least one byte; client-to-server allows at most 32_767 and
        // server-to-client at most 1_048_576. Each pair breaks one bound by one.
        for (limits in listOf(0 to 1, 32_768 to 1, 1 to 0, 1 to 1_048_577)) {
            assertThrows(IllegalArgumentException::class.java) { protocol(limits.first, limits.second) }
        }
    }

    @Test
    fun `messages round trip within the byte limits`() {
        val protocol = protocol(maxC2S = 10, maxS2C = 10)
        // Note serves both directions, so a client-side encoding decodes as a server message.
        assertEquals(Note("hi"), protocol.decodeS2C(protocol.encodeC2S(Note("hi"))))
        // The longer note encodes to more than 10 bytes, so encoding throws.
        assertThrows(IllegalArgumentException::class.java) { protocol.encodeC2S(Note("a longer note")) }
        // Oversized input is refused before it is parsed, so garbage gives the limit's error.
        assertThrows(IllegalArgumentException::class.java) { protocol.decodeS2C(ByteArray(11) { -1 }) }
    }

    @Test
    fun `unknown keys are refused unless ignored`() {
        // LongNote carries an extra key that Note lacks: strict decoding throws, and
        // ignoreUnknownKeys drops the key.
        val bytes = Cbor.encodeToByteArray(LongNote.serializer(), LongNote("hi", 1))
        assertThrows(SerializationException::class.java) { protocol().decodeS2C(bytes) }
        assertEquals(Note("hi"), protocol(ignoreUnknownKeys = true).decodeS2C(bytes))
    }
}
