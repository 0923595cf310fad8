/*
 * Server message tagged server_hello, with a protocol version and the player's UUID as text for
 * the client to check.
 */
package win.lava.mod.auth.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("server_hello")
public data class ServerHello(
    public val protocolVersion: Int,
    public val offlineUuid: String,
) : AuthS2CMessage
