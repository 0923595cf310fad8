/*
 * Tracks one attachment's state and close callbacks, moving once from active to closed under the
 * object's own lock. Close clears the state and runs each registered callback outside the lock,
 * and a callback added after close runs at once.
 */
package win.lava.mod.fabric

import net.minecraft.network.Connection

/** One optional mod attachment to one exact connection. */
class ClientModAttachment internal constructor(val connection: Connection) : AutoCloseable {
  @Volatile var state: Any? = null
    set(value) {
      synchronized(this) {
        check(isActive || value == null) { "Mod attachment is closed" }
        field = value
      }
    }

  @Volatile var isActive = true
    private set
  private val closeCallbacks = mutableListOf<() -> Unit>()
  private var diagnostics = 0

  fun onClose(callback: () -> Unit) {
    val immediate = synchronized(this) {
      if (isActive) closeCallbacks.add(callback)
      !isActive
    }
    if (immediate) callback()
  }

  override fun close() {
    val callbacks = synchronized(this) {
      if (!isActive) return
      isActive = false
      // The setter's check passes here because only null may be stored once the attachment is
      // inactive.
      state = null
      closeCallbacks.toList().also { closeCallbacks.clear() }
    }
    callbacks.forEach { runCatching(it) }
  }

  @Synchronized internal fun recordDiagnostic(): Boolean =
    if (diagnostics >= 8) false else {
      diagnostics += 1
      true
    }
}
