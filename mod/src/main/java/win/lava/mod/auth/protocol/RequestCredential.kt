/*
 * Serializable AuthS2CMessage, tagged "request_credential", carrying only a request ID.
 */
package win.lava.mod.auth.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("request_credential")
public data class RequestCredential(
    public val requestId: Long,
) : AuthS2CMessage {
    init {
        // IDs at or below zero throw IllegalArgumentException.
        require(requestId > 0) { "Invalid credential request ID" }
    }
}
