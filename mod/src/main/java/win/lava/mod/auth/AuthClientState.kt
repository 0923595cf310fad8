/*
 * Tracks one connection's credential handshake: the server hello fixes the account identity once,
 * and after that at most one lookup and one save run against the credential store. Each request is
 * claimed and checked under the object lock, then the store call runs in a coroutine on a
 * one-at-a-time dispatcher. The reply is sent only if isCurrent still holds. recordServerHello
 * must succeed before any file work can be claimed, and close cancels whatever is still running.
 */
package win.lava.mod.auth

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import win.lava.mod.auth.protocol.CredentialReply
import win.lava.mod.auth.protocol.CredentialSaved
import win.lava.mod.auth.protocol.RequestCredential
import win.lava.mod.auth.protocol.SaveCredential
import win.lava.mod.auth.protocol.ServerHello
import java.util.UUID

internal class AuthClientState(
    val profileUuid: UUID,
    val profileName: String,
    private val credentialStore: AuthCredentialStore = AuthCredentialStore(),
    dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
) : AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private var lastRequestId = 0L
    private var lookupStarted = false
    private var saveStarted = false
    private var fileWorkPending = false

    @Volatile private var closed = false
    var offlineUuid: UUID? = null
        private set

    @Synchronized
    fun recordServerHello(packet: ServerHello): Boolean {
        check(!closed) { "LAVA connection is closed" }
        require(packet.protocolVersion == LavaMod.VERSION) { "Unsupported LAVA protocol" }
        val packetUuid = try {
            UUID.fromString(packet.offlineUuid)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("Invalid LAVA account identity")
        }
        // The round trip rejects text that UUID.fromString accepts in a non-canonical form, such
        // as "1-1-1-1-1", so only the exact canonical spelling of the profile's own UUID passes.
        require(
            packetUuid.toString().equals(packet.offlineUuid, ignoreCase = true) &&
                packetUuid == profileUuid,
        ) { "Invalid LAVA account identity" }
        // A repeated valid hello returns false and keeps the first identity.
        if (offlineUuid != null) return false
        offlineUuid = packetUuid
        return true
    }

    fun startCredentialLookup(
        packet: RequestCredential,
        isCurrent: () -> Boolean,
        send: (CredentialReply) -> Unit,
    ) {
        val uuid = claimFileWork(packet.requestId, saveOperation = false)
        scope.launch {
            // Skips the disk read entirely if the connection went stale while the task was queued.
            if (!isCurrent()) return@launch
            val token = credentialStore.load(uuid)
            // If close cancelled the scope during the store call, this throws, so neither the
            // reply nor the clearing of fileWorkPending happens.
            ensureActive()
            finishFileWork()
            if (isCurrent()) send(CredentialReply(packet.requestId, token))
        }
    }

    fun startCredentialSave(
        packet: SaveCredential,
        isCurrent: () -> Boolean,
        send: (CredentialSaved) -> Unit,
    ) {
        val uuid = claimFileWork(packet.requestId, saveOperation = true)
        // The copy is what gets saved, so later writes to the packet's array do not change the
        // stored bytes.
        val token = packet.token.copyOf()
        scope.launch {
            if (!isCurrent()) return@launch
            val saved = credentialStore.save(uuid, token)
            ensureActive()
            finishFileWork()
            if (isCurrent()) send(CredentialSaved(packet.requestId, saved))
        }
    }

    // Allows one lookup and one save per connection, with increasing request ids and no overlap.
    @Synchronized
    private fun claimFileWork(requestId: Long, saveOperation: Boolean): UUID {
        check(!closed && !fileWorkPending && requestId > lastRequestId) {
            "Unexpected LAVA credential exchange"
        }
        val uuid = checkNotNull(offlineUuid) { "LAVA account identity is not available" }
        if (saveOperation) {
            check(!saveStarted) { "Repeated LAVA credential storage" }
            saveStarted = true
        } else {
            // A lookup is refused once a save has started, but a save may follow a finished
            // lookup.
            check(!lookupStarted && !saveStarted) { "Repeated LAVA credential lookup" }
            lookupStarted = true
        }
        lastRequestId = requestId
        fileWorkPending = true
        return uuid
    }

    @Synchronized
    private fun finishFileWork() {
        fileWorkPending = false
    }

    @Synchronized
    override fun close() {
        // Set under the same lock as claimFileWork, so no new work can be claimed after closing.
        closed = true
        scope.cancel()
    }
}
