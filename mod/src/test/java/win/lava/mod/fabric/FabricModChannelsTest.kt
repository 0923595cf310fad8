/*
 * Checks FabricModChannels' registration rules on state shared across the JVM. A channel id that
 * is already registered is refused, and once any connection has been made every registration is
 * refused. Both cases throw IllegalStateException, and the helper returns the message.
 */
package win.lava.mod.fabric

import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import win.lava.mod.protocol.CborModProtocol
import win.lava.mod.protocol.ModPhase

class FabricModChannelsTest {
    private fun register(channel: String) = assertThrows(IllegalStateException::class.java) {
        FabricModChannels.register(CborModProtocol(channel, ModPhase.CONFIGURATION, String.serializer(), String.serializer())) {}
    }.message

    @Test
    fun `a channel registers once, and only before the first connection`() {
        TestClient.authType // starts the mod, which registers the auth channel
        assertEquals("Duplicate mod channel registration", register("lava:auth"))
        // A connection to a non-LAVA port is enough to freeze registration.
        TestClient.connect("First", TestClient.otherPort)
        assertEquals("Mod channel registration is frozen", register("test:late"))
    }
}
