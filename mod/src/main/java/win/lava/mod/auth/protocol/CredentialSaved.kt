/*
 * Serializable AuthC2SMessage, tagged "credential_saved", reporting whether the credential for a
 * request ID was saved.
 */
package win.lava.mod.auth.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("credential_saved")
public data class CredentialSaved(
    public val requestId: Long,
    public val success: Boolean,
) : AuthC2SMessage {
    init {
        // Rejects IDs at or below zero.
        require(requestId > 0) { "Invalid credential request ID" }
    }
}
