package win.lava.mod.auth.protocol

import kotlinx.serialization.Serializable

/** Messages the client sends on the LAVA auth channel. */
@Serializable
public sealed interface AuthC2SMessage
