/*
 * Immutable dispatch table: dispatch looks up the packet's exact runtime class, runs that callback
 * and returns false when none matches, so subclasses never reach a superclass handler.
 */
package win.lava.mod.fabric

import kotlin.reflect.KClass
import net.minecraft.network.Connection
import win.lava.mod.protocol.ModMessageFailure

class ClientModCallbacks<Incoming : Any>(
  private val callbacks: Map<KClass<*>, (Connection, Incoming) -> Unit>,
  val failure: ((Connection, ModMessageFailure) -> Unit)?,
) {
  fun dispatch(connection: Connection, packet: Incoming): Boolean {
    val callback = callbacks[packet::class] ?: return false
    callback(connection, packet)
    return true
  }
}
