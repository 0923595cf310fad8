/*
 * Wraps one mod protocol for the client. It registers raw payload codecs for the protocol's phase,
 * checks outgoing packets against the serverbound limit, and turns incoming bytes into decoded
 * packets for the callbacks. Every rejection on the receive path goes through fail. fail gives the
 * failure callback the first chance, and logs only when that callback is missing or throws.
 */
package win.lava.mod.fabric

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.network.Connection
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import org.slf4j.LoggerFactory
import win.lava.mod.protocol.ModMessageFailure
import win.lava.mod.protocol.ModPhase
import win.lava.mod.protocol.ModProtocol

internal class ClientModRegistration<C2S : Any, S2C : Any>(
    val protocol: ModProtocol<C2S, S2C>,
    val type: CustomPacketPayload.Type<RawModPayload>,
    private val callbacks: ClientModCallbacks<S2C>,
) {
    private val logger = LoggerFactory.getLogger("LavaModChannels")

    /**
     * Throws IllegalArgumentException when the encoded bytes exceed the smaller of the protocol's
     * limit and the fixed 32767 cap. For example, with maxC2SBytes 40000, at most 32767 bytes
     * pass.
     */
    fun encode(packet: C2S): ByteArray {
        val bytes = protocol.encodeC2S(packet)
        require(bytes.size <= protocol.maxC2SBytes && bytes.size <= 32767) {
            "Mod payload exceeds encoded byte limit"
        }
        return bytes
    }

    fun registerCodecs() {
        // Each direction's codec limit is the smaller of the protocol's limit and a fixed cap.
        // With maxS2CBytes 2000000, the clientbound codec accepts at most 1048576 bytes.
        val clientboundLimit = minOf(
            protocol.maxS2CBytes,
            1048576,
        )
        val serverboundLimit = minOf(protocol.maxC2SBytes, 32767)
        val serverboundCodec = RawModPayload.codec(type, serverboundLimit)
        val clientboundCodec = RawModPayload.codec(type, clientboundLimit)
        // Both directions are registered under the same type, in the registry pair for the chosen
        // phase only.
        when (protocol.phase) {
            ModPhase.CONFIGURATION -> {
                PayloadTypeRegistry.clientboundConfiguration().register(type, clientboundCodec)
                PayloadTypeRegistry.serverboundConfiguration().register(type, serverboundCodec)
            }
            ModPhase.GAMEPLAY -> {
                PayloadTypeRegistry.clientboundPlay().register(type, clientboundCodec)
                PayloadTypeRegistry.serverboundPlay().register(type, serverboundCodec)
            }
        }
    }

    fun registerReceiver() {
        // No-op receivers; they only register the payload type with Fabric.
        val registered = when (protocol.phase) {
            ModPhase.CONFIGURATION -> ClientConfigurationNetworking.registerReceiver(type) { _, _ -> }
            ModPhase.GAMEPLAY -> ClientPlayNetworking.registerReceiver(type) { _, _ -> }
        }
        // check throws IllegalStateException when Fabric's registerReceiver returns false for this
        // type.
        check(registered) { "Mod scoped receiver is already registered" }
    }

    fun receive(
        connection: Connection,
        attachment: ClientModAttachment,
        payload: RawModPayload,
    ) {
        if (payload.bytes.size > protocol.maxS2CBytes || payload.bytes.size > 1048576) {
            fail(connection, attachment, ModMessageFailure.PAYLOAD_TOO_LARGE)
            return
        }
        // A decode exception becomes MALFORMED_PAYLOAD and returns, so dispatch is never reached
        // with a bad packet.
        val packet = try {
            protocol.decodeS2C(payload.bytes)
        } catch (_: Exception) {
            fail(connection, attachment, ModMessageFailure.MALFORMED_PAYLOAD)
            return
        }
        // dispatch returning false means no handler took the packet. An exception from a handler
        // is reported as HANDLER_FAILED instead of propagating.
        try {
            if (!callbacks.dispatch(connection, packet)) {
                fail(connection, attachment, ModMessageFailure.MISSING_HANDLER)
            }
        } catch (_: Exception) {
            fail(connection, attachment, ModMessageFailure.HANDLER_FAILED)
        }
    }

    fun fail(
        connection: Connection,
        attachment: ClientModAttachment,
        failure: ModMessageFailure,
    ) {
        val handler = callbacks.failure
        // handled is true only when a failure callback exists and returns normally. An exception
        // from it is swallowed and treated like having no callback.
        val handled = handler != null && try {
            handler(connection, failure)
            true
        } catch (_: Exception) {
            false
        }
        // Logs only for unhandled failures, and only when recordDiagnostic returns true, so the
        // attachment decides how often the warning appears.
        if (!handled && attachment.recordDiagnostic()) {
            logger.warn("Mod channel {} rejected message: {}", protocol.channel, failure)
        }
    }
}
