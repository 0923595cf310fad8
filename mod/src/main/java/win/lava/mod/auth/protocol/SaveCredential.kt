/*
 * Serializable AuthS2CMessage, tagged "save_credential", carrying a request ID and a 32-byte token
 * that CBOR writes as a byte string.
 */
package win.lava.mod.auth.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.ByteString

@Serializable
@SerialName("save_credential")
public data class SaveCredential(
    public val requestId: Long,
    @ByteString
    public val token: ByteArray,
) : AuthS2CMessage {
    init {
        require(requestId > 0) { "Invalid credential request ID" }
        // Any other token length, including empty, throws at construction.
        require(token.size == 32) { "Invalid credential length" }
    }

    /**
     * Leaves the token bytes out of the printed form.
     */
    override fun toString(): String {
        return "SaveCredential(requestId=$requestId, token=<redacted>)"
    }
}
