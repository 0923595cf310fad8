@file:JvmName("FabricModChannelsKt")

package win.lava.mod.fabric

import net.minecraft.network.Connection

/**
 * The cast throws ClassCastException when the Connection does not implement ModConnectionAccess.
 */
internal fun Connection.modState(): ClientModConnectionState =
    (this as ModConnectionAccess).lavaModState()
