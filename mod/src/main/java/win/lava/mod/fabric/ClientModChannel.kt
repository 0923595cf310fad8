package win.lava.mod.fabric

import net.minecraft.network.Connection
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket

/** Client send surface serialized through Netty before final callbacks. */
class ClientModChannel<C2S : Any> internal constructor(
  private val registration: ClientModRegistration<C2S, *>,
) {
  fun attach(connection: Connection): ClientModAttachment =
    connection.modState().attach(registration)

  fun attachment(connection: Connection): ClientModAttachment? =
    connection.modState().attachment(registration)

  /** `isCurrent` is rechecked on the Netty event loop right before sending. */
  fun send(connection: Connection, packet: C2S, isCurrent: () -> Boolean = { true }) {
    val state = connection.modState()
    val attachment = state.attachment(registration) ?: return
    val bytes = registration.encode(packet)
    state.onEventLoop {
      // Every condition is checked again on the event loop, since the phase may have ended after
      // the call was queued.
      if (state.canSend(registration, attachment) && isCurrent()) {
        connection.send(ServerboundCustomPayloadPacket(RawModPayload(registration.type, bytes)))
      }
    }
  }
}
