/*
 * Tests the generic channel layer on live connections and in isolation: registration,
 * per-connection attachments, failure reporting, and byte limits. Two channels are registered
 * once, in the companion object: a configuration-phase probe channel and a gameplay one.
 * Connection events record each attachment in a queue and send gameplay messages at INIT and JOIN.
 * Each test connects through TestClient to otherPort with both channel ids sendable. Results
 * arrive in queues filled on network threads and are polled with timeouts.
 */
package win.lava.mod.fabric

import io.netty.buffer.Unpooled
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.network.Connection
import net.minecraft.network.ConnectionProtocol
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.PacketListener
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.network.protocol.common.custom.DiscardedPayload
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import win.lava.mod.protocol.CborModProtocol
import win.lava.mod.protocol.ModMessageFailure
import win.lava.mod.protocol.ModPhase
import win.lava.mod.protocol.ModProtocol

/**
 * Server-to-client probe messages. Ping has a handler and Other has none, so the two exercise
 * handled and missing-handler dispatch.
 */
@Serializable
sealed interface Probe

@Serializable
@SerialName("ping")
data class Ping(val text: String) : Probe

@Serializable
@SerialName("other")
data class Other(val number: Int) : Probe

/** The channel layer on live connections, with a probe channel in each phase. */
class ChannelLayerTest {
    companion object {
        /**
         * Handled pings and reported failures, in arrival order; cleared by connect.
         */
        private val seen = LinkedBlockingQueue<Any>()
        private val attachments = LinkedBlockingQueue<ClientModAttachment>()
        /**
         * The client sends plain strings on this channel and the server sends Probe messages.
         */
        private val probeProtocol =
            CborModProtocol("test:probe", ModPhase.CONFIGURATION, String.serializer(), Probe.serializer())
        private val probeType = CustomPacketPayload.Type<RawModPayload>(Identifier.parse(probeProtocol.channel))
        private val playId = Identifier.parse("test:play")
        /**
         * Registered in the companion so it happens once per JVM, before any connection.
         * Registration is refused after the first connection (see FabricModChannelsTest).
         */
        private val probe = FabricModChannels.register(probeProtocol) {
            // The check runs inside also, before add, so a ping with the text throw fails its
            // handler and never reaches seen.
            on<Ping> { _, ping -> seen.add(ping.also { check(it.text != "throw") }) }
            onFailure { _, failure -> seen.add(failure) }
        }
        /**
         * A gameplay channel with no handlers; only its attachment and sends are under test.
         */
        private val play = FabricModChannels.register(
            CborModProtocol(playId.toString(), ModPhase.GAMEPLAY, String.serializer(), String.serializer()),
        ) {}

        init {
            // Attaches the probe channel as each configuration listener starts, recording the
            // attachment for the tests.
            ClientConfigurationConnectionEvents.INIT.register { listener, _ ->
                attachments.add(probe.attach(FabricModChannels.connection(listener)))
            }
            // At gameplay INIT the play channel is attached, and a send is tried before the join.
            ClientPlayConnectionEvents.INIT.register { listener, _ ->
                val connection = FabricModChannels.connection(listener)
                attachments.add(play.attach(connection))
                // Sent from the event loop, so the check runs before the join.
                connection.channel().eventLoop().submit { play.send(connection, "before join") }.sync()
            }
            // The send after JOIN is the one the lifecycle test expects at the server; the earlier
            // one sends nothing.
            ClientPlayConnectionEvents.JOIN.register { listener, _, _ ->
                play.send(FabricModChannels.connection(listener), "after join")
            }
        }

        /**
         * Clears both queues so entries from an earlier connection do not leak into this test.
         */
        private fun connect(name: String): TestClient.Session {
            seen.clear()
            attachments.clear()
            return TestClient.connect(name, TestClient.otherPort, setOf(probeType.id, playId))
        }

        /**
         * Encodes with the probe protocol's server-to-client side and sends the bytes from the
         * server listener.
         */
        private fun TestClient.Session.probe(message: Probe) =
            server.send(RawModPayload(probeType, probeProtocol.encodeS2C(message)))
    }

    @Test
    fun `payloads are dispatched by exact class and each failure reaches the handler`() {
        val session = connect("Probe")
        // Expected outcomes, in order: Ping a is handled, Other has no handler, Ping throw fails
        // its handler, and the single zero byte fails to decode.
        listOf(Ping("a"), Other(1), Ping("throw")).forEach { session.probe(it) }
        session.server.send(RawModPayload(probeType, byteArrayOf(0)))
        val expected = listOf(
            Ping("a"), ModMessageFailure.MISSING_HANDLER, ModMessageFailure.HANDLER_FAILED, ModMessageFailure.MALFORMED_PAYLOAD,
        )
        // Each of the four results is polled for up to two seconds; a missing one appears as null
        // and fails the comparison.
        assertEquals(expected, List(4) { seen.poll(2, TimeUnit.SECONDS) })
    }

    @Test
    fun `a payload for a listener that no longer owns the phase is in the wrong phase`() {
        val session = connect("Late")
        // A bare listener in the same CONFIGURATION protocol takes over, so the next probe arrives
        // for a listener the attachment does not belong to.
        session.connection.setListener(object : PacketListener {
            override fun protocol() = ConnectionProtocol.CONFIGURATION
            override fun handlePacket(packet: Packet<*>) {}
        })
        session.probe(Ping("late"))
        assertEquals(ModMessageFailure.WRONG_PHASE, seen.poll(2, TimeUnit.SECONDS))
    }

    @Test
    fun `a phase has one attachment per channel and only its own channels`() {
        val session = connect("Attach")
        // Attaching again in the same phase returns the existing attachment. Attaching the
        // gameplay channel during configuration throws.
        assertSame(attachments.take(), probe.attach(session.connection))
        assertThrows(IllegalStateException::class.java) { play.attach(session.connection) }
    }

    @Test
    fun `phases close their attachments, and play sends only after join`() {
        val session = connect("Lifecycle")
        val configuration = attachments.take()
        // Finishing configuration deactivates its attachment, and the gameplay attachment is
        // queued next.
        session.client.finishConfiguration()
        assertFalse(configuration.isActive)
        val gameplay = attachments.take()
        // Only one gameplay message reaches the server, as a DiscardedPayload with the play id;
        // nothing follows within 500 ms.
        assertEquals(DiscardedPayload(playId), session.next())
        assertNull(session.next(500))
        val closed = CountDownLatch(1)
        // onClose registered on a live attachment runs when the connection disconnects.
        gameplay.onClose(closed::countDown)
        session.connection.disconnect(Component.literal("Bye"))
        assertTrue(closed.await(2, TimeUnit.SECONDS))
    }

    @Test
    fun `byte limits hold on send, on receive and in the codec`() {
        // A pass-through protocol whose limits are above the layer's caps, so any refusal comes
        // from the layer itself. The caps are 32_767 bytes client-to-server and 1_048_576
        // server-to-client, and each test size below is one over.
        val protocol = object : ModProtocol<ByteArray, ByteArray> {
            override val channel = "test:raw"
            override val phase = ModPhase.CONFIGURATION
            override val maxC2SBytes = 40_000
            override val maxS2CBytes = 2_000_000
            override fun encodeC2S(packet: ByteArray) = packet
            override fun decodeC2S(bytes: ByteArray) = bytes
            override fun encodeS2C(packet: ByteArray) = packet
            override fun decodeS2C(bytes: ByteArray) = bytes
        }
        val type = CustomPacketPayload.Type<RawModPayload>(Identifier.parse(protocol.channel))
        val failures = mutableListOf<ModMessageFailure>()
        val handlers = ClientModHandlers<ByteArray>().apply { onFailure { _, failure -> failures.add(failure) } }
        val registration = ClientModRegistration(protocol, type, handlers.snapshot())
        val attachment = ClientModAttachment(Connection(PacketFlow.CLIENTBOUND))
        // 32_768 bytes is one over the client-to-server cap, so encoding throws even though this
        // protocol allows 40_000.
        assertThrows(IllegalArgumentException::class.java) { registration.encode(ByteArray(32_768)) }
        // An oversized incoming payload is reported to the failure handler rather than thrown.
        registration.receive(attachment.connection, attachment, RawModPayload(type, ByteArray(1_048_577)))
        assertEquals(listOf(ModMessageFailure.PAYLOAD_TOO_LARGE), failures)

        // The same caps hold in the network codecs registered for both directions of the
        // configuration phase.
        registration.registerCodecs()
        val serverbound = PayloadTypeRegistry.codec(PacketFlow.SERVERBOUND, ConnectionProtocol.CONFIGURATION, type.id)
        assertThrows(IllegalArgumentException::class.java) { serverbound.encode(FriendlyByteBuf(Unpooled.buffer()), RawModPayload(type, ByteArray(32_768))) }
        val clientbound = PayloadTypeRegistry.codec(PacketFlow.CLIENTBOUND, ConnectionProtocol.CONFIGURATION, type.id)
        assertThrows(IllegalArgumentException::class.java) { clientbound.decode(FriendlyByteBuf(Unpooled.wrappedBuffer(ByteArray(1_048_577)))) }

        // A codec built with a limit of 4 passes exactly 4 bytes and refuses 5 on both decode and
        // encode.
        val codec = RawModPayload.codec(type, 4)
        assertEquals(4, codec.decode(FriendlyByteBuf(Unpooled.wrappedBuffer(ByteArray(4)))).bytes.size)
        assertThrows(IllegalArgumentException::class.java) { codec.decode(FriendlyByteBuf(Unpooled.wrappedBuffer(ByteArray(5)))) }
        assertThrows(IllegalArgumentException::class.java) { codec.encode(FriendlyByteBuf(Unpooled.buffer()), RawModPayload(type, ByteArray(5))) }
    }

    @Test
    fun `a throwing failure handler is contained, and diagnostics stop at eight`() {
        // The failure handler throws on every call, and fail does not pass that on, since the
        // repeat completes.
        val handlers = ClientModHandlers<Probe>().apply { onFailure { _, _ -> error("failure handler") } }
        val registration = ClientModRegistration(probeProtocol, probeType, handlers.snapshot())
        val attachment = ClientModAttachment(Connection(PacketFlow.CLIENTBOUND))
        repeat(8) { registration.fail(attachment.connection, attachment, ModMessageFailure.WRONG_PHASE) }
        // After eight failures, recordDiagnostic returns false, so no ninth diagnostic is
        // recorded.
        assertFalse(attachment.recordDiagnostic())
    }
}
