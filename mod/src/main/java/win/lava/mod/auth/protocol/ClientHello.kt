/*
 * Client message tagged client_hello in CBOR, sent in answer to a server hello, with mod and
 * protocol versions.
 */
package win.lava.mod.auth.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("client_hello")
public data class ClientHello(
    public val modVersion: Int,
    public val protocolVersion: Int,
) : AuthC2SMessage
