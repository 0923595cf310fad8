package win.lava.mod.auth.protocol

import kotlinx.serialization.Serializable

/** Messages the server sends on the LAVA auth channel. */
@Serializable
public sealed interface AuthS2CMessage
