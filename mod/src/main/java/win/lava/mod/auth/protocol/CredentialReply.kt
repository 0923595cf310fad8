/*
 * Client answer to a credential request that echoes its positive id and carries the stored token,
 * or null. The token is encoded as a CBOR byte string.
 */
package win.lava.mod.auth.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.ByteString

@Serializable
@SerialName("credential_reply")
public data class CredentialReply(
    public val requestId: Long,
    @ByteString
    public val token: ByteArray?,
) : AuthC2SMessage {
    init {
        require(requestId > 0) { "Invalid credential request ID" }
    }

    /**
     * Shows only whether a token is present, so printing a reply never shows its bytes.
     */
    override fun toString(): String {
        return "CredentialReply(requestId=$requestId, token=${if (token == null) "null" else "<redacted>"})"
    }
}
