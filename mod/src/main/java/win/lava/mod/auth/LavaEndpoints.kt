/*
 * Maps a server's socket address to a credential scope, recognizing only fixed IPv4 addresses on a
 * single port. Loopback gives LOCAL, the listed public addresses give PUBLIC, and anything else
 * gives null.
 */
package win.lava.mod.auth

import java.net.InetSocketAddress
import java.net.SocketAddress

object LavaEndpoints {
    private const val PORT = 25565
    private val publicAddresses = listOf(
        byteArrayOf(65, 109, 102, 184.toByte()),
        byteArrayOf(195.toByte(), 133.toByte(), 199.toByte(), 182.toByte()),
    )
    private val localAddress = byteArrayOf(127, 0, 0, 1)

    /** Returns the credential scope for a known LAVA endpoint, or null for any other address. */
    fun credentialScope(remoteAddress: SocketAddress?): AuthCredentialScope? {
        val address = remoteAddress as? InetSocketAddress ?: return null
        // Unresolved addresses carry no IP bytes, so host names never decide the scope.
        if (address.isUnresolved || address.port != PORT) return null
        val host = address.address.address
        val ipv4 = when {
            host.size == 4 -> host
            host.size == 16 &&
                host.take(10).all { it == 0.toByte() } &&
                host[10] == 0xFF.toByte() &&
                host[11] == 0xFF.toByte() -> host.copyOfRange(12, 16)
            else -> return null
        }
        return when {
            localAddress.contentEquals(ipv4) -> AuthCredentialScope.LOCAL
            publicAddresses.any { it.contentEquals(ipv4) } -> AuthCredentialScope.PUBLIC
            else -> null
        }
    }
}
