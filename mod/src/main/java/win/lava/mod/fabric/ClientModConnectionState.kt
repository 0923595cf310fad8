/*
 * Tracks which mod phase a client connection is in, the packet listener that owns it, and the
 * attachments made during it. beginPhase, endPhase and the channel-close path swap or clear the
 * phase under the lock, then close the old attachments outside it. attachment, canSend and receive
 * also require that the phase's listener is still the connection's current listener and that its
 * native protocol maps to the registration's phase. install must run on the Netty event loop and
 * stores the channel that onEventLoop later uses.
 */
package win.lava.mod.fabric

import io.netty.channel.Channel
import net.minecraft.network.Connection
import net.minecraft.network.ConnectionProtocol
import net.minecraft.network.PacketListener
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.resources.Identifier
import win.lava.mod.protocol.ModMessageFailure
import win.lava.mod.protocol.ModPhase

class ClientModConnectionState(
  private val connection: Connection,
) {
  /**
   * ready gates canSend, and only payload ids in sendable may be sent during this phase.
   */
  private class Phase(
    val phase: ModPhase,
    val listener: PacketListener,
    val sendable: Set<Identifier>,
    var ready: Boolean,
  ) {
    val attachments = mutableMapOf<ClientModRegistration<*, *>, ClientModAttachment>()
  }

  private var phase: Phase? = null
  private var closed = false
  @Volatile private var channel: Channel? = null

  internal fun beginPhase(
    phase: ModPhase,
    listener: PacketListener,
    sendable: Set<Identifier>,
    ready: Boolean,
  ) {
    val previous = synchronized(this) {
      if (closed) return
      // Any prior phase is replaced; its attachments are closed below, so their close callbacks
      // run without this lock held.
      this.phase.also { this.phase = Phase(phase, listener, sendable, ready) }
    }
    previous?.attachments?.values?.forEach(ClientModAttachment::close)
  }

  internal fun endPhase(listener: PacketListener) {
    val ended = synchronized(this) {
      val current = phase ?: return
      // A listener from an earlier phase cannot end a newer one.
      if (current.listener !== listener) return
      phase = null
      current
    }
    ended.attachments.values.forEach(ClientModAttachment::close)
  }

  @Synchronized internal fun markReady(listener: PacketListener) {
    // Has no effect if the listener no longer owns the current phase.
    phase?.takeIf { it.listener === listener }?.ready = true
  }

  @Synchronized internal fun attach(registration: ClientModRegistration<*, *>): ClientModAttachment {
    check(!closed && connection.isConnected) { "Mod connection is closed" }
    val current = phase ?: error("Mod connection is not initializing a supported phase")
    check(current.phase == registration.protocol.phase) { "Mod channel has the wrong phase" }
    check(FabricModChannels.isCurrent(registration)) { "Mod channel registration is inactive" }
    // A repeated attach in the same phase returns the same attachment, so registerReceiver runs
    // only on the first attach per phase.
    current.attachments[registration]?.let {
      check(it.isActive) { "Mod attachment is closed" }
      return it
    }
    registration.registerReceiver()
    return ClientModAttachment(connection).also { current.attachments[registration] = it }
  }

  /** Returns the active attachment only while the phase's listener and native protocol still match. */
  @Synchronized internal fun attachment(registration: ClientModRegistration<*, *>): ClientModAttachment? {
    val current = phase ?: return null
    if (closed || !connection.isConnected || current.listener !== connection.packetListener ||
      nativePhase() != registration.protocol.phase || !FabricModChannels.isCurrent(registration)
    ) return null
    return current.attachments[registration]?.takeIf(ClientModAttachment::isActive)
  }

  @Synchronized
  internal fun canSend(registration: ClientModRegistration<*, *>, attachment: ClientModAttachment): Boolean {
    val current = phase ?: return false
    return !closed && connection.isConnected && attachment.isActive && current.ready &&
      current.attachments[registration] === attachment && current.listener === connection.packetListener &&
      nativePhase() == registration.protocol.phase &&
      current.sendable.contains(registration.type.id()) &&
      FabricModChannels.isCurrent(registration)
  }

  internal fun onEventLoop(action: () -> Unit) {
    val channel = channel ?: return
    // Before install has stored a channel, the action is dropped rather than run.
    if (channel.eventLoop().inEventLoop()) action() else channel.eventLoop().execute(action)
  }

  /** Installs the mod message handler after the vanilla decoder. */
  fun install(channel: Channel) {
    // Only connections that receive clientbound packets are hooked.
    if (connection.receiving != PacketFlow.CLIENTBOUND) return
    check(channel.eventLoop().inEventLoop()) { "Mod pipeline installation requires Netty" }
    // The close listener is added only for the first channel seen; later installs just replace the
    // handler.
    if (this.channel == null) {
      this.channel = channel
      channel.closeFuture().addListener { close() }
    }
    val pipeline = channel.pipeline()
    // Removing an existing handler first keeps a reinstall from failing on a duplicate handler
    // name.
    pipeline.get(HANDLER_NAME)?.let(pipeline::remove)
    pipeline.addAfter(
      "decoder",
      HANDLER_NAME,
      ClientModMessageHandler(this),
    )
  }

  /** Returns false when no active mod registration owns the payload. */
  internal fun receive(payload: RawModPayload): Boolean {
    val (current, registration, attachment) = synchronized(this) {
      val current = phase ?: return false
      // Matches the payload to this phase's attachments by payload id.
      val registration = current.attachments.keys.firstOrNull {
        it.type.id() == payload.type().id()
      } ?: return false
      val attachment = current.attachments.getValue(registration)
      if (!attachment.isActive || !FabricModChannels.isCurrent(registration)) return false
      Triple(current, registration, attachment)
    }
    // This check runs outside the lock; on a mismatch the payload is still claimed (true is
    // returned) but reported to the registration as WRONG_PHASE.
    if (current.listener === connection.packetListener &&
      nativePhase() == registration.protocol.phase
    ) registration.receive(connection, attachment, payload)
      else registration.fail(connection, attachment, ModMessageFailure.WRONG_PHASE)
    return true
  }

  private fun nativePhase(): ModPhase? =
    when (connection.packetListener?.protocol()) {
      ConnectionProtocol.CONFIGURATION -> ModPhase.CONFIGURATION
      ConnectionProtocol.PLAY -> ModPhase.GAMEPLAY
      else -> null
    }

  private fun close() {
    val previous = synchronized(this) {
      // Closing is permanent: later beginPhase calls return early and attach fails its check.
      if (closed) return
      closed = true
      phase.also { phase = null }
    }
    previous?.attachments?.values?.forEach(ClientModAttachment::close)
  }

  companion object { const val HANDLER_NAME = "lava_mod_messages" }
}
