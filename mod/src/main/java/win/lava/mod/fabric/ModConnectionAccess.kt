/*
 * Gives Connection.modState() the per-connection mod state through a cast to this interface.
 */
package win.lava.mod.fabric

internal interface ModConnectionAccess {
    fun lavaModState(): ClientModConnectionState
}
