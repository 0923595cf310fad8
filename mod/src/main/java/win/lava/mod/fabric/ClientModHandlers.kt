/*
 * Collects incoming message handlers, allowing one per message class and a single failure handler,
 * and rejects duplicates with an exception. snapshot copies the map into a ClientModCallbacks, so
 * later registrations do not affect a snapshot already taken.
 */
package win.lava.mod.fabric

import kotlin.reflect.KClass
import net.minecraft.network.Connection
import win.lava.mod.protocol.ModMessageFailure

/** Per-type handlers for incoming mod messages. */
class ClientModHandlers<Incoming : Any> {
  private val callbacks = mutableMapOf<KClass<*>, (Connection, Incoming) -> Unit>()
  private var failure: ((Connection, ModMessageFailure) -> Unit)? = null

  fun <T : Incoming> on(type: KClass<T>, handler: (Connection, T) -> Unit) {
    check(!callbacks.containsKey(type)) { "Duplicate mod message handler" }
    // A checked cast wraps the typed handler so the map can hold one function type for every
    // Incoming class.
    callbacks[type] = { connection, packet ->
      handler(connection, type.java.cast(packet))
    }
  }

  inline fun <reified T : Incoming> on(noinline handler: (Connection, T) -> Unit) =
    on(T::class, handler)

  fun onFailure(handler: (Connection, ModMessageFailure) -> Unit) {
    check(failure == null) { "Duplicate mod failure handler" }
    failure = handler
  }

  internal fun snapshot() = ClientModCallbacks(callbacks.toMap(), failure)
}
