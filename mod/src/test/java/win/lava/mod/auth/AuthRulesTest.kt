/*
 * Unit tests that drive AuthClientState, AuthCredentialStore and LavaEndpoints directly, with no
 * network. Every store writes into a JUnit temporary directory. The state's file work goes to a
 * dispatcher that only queues tasks until runAll is called, so a test can act while a lookup or
 * save is still pending. Replies reach the sent list through the callback given to each start
 * call, so a missing entry means no reply was sent.
 */
package win.lava.mod.auth

import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import win.lava.mod.auth.AuthCredentialStore.Companion.applicationDataRoot
import win.lava.mod.auth.protocol.CredentialReply
import win.lava.mod.auth.protocol.CredentialSaved
import win.lava.mod.auth.protocol.RequestCredential
import win.lava.mod.auth.protocol.SaveCredential
import win.lava.mod.auth.protocol.ServerHello

/** The rules of the credential state, the store and the endpoints. */
class AuthRulesTest {
    /**
     * JUnit injects a fresh directory for each test; store() and the close test hand it over
     * through the root lambda.
     */
    @TempDir lateinit var root: Path
    /**
     * fileName is this UUID with the dashes removed and the letters upper-cased:
     * 0000000a-0000-000b-0000-00000000000c becomes 0000000A0000000B000000000000000C, the stem of
     * the file names checked below.
     */
    private val uuid = UUID.fromString("0000000a-0000-000b-0000-00000000000c")
    private val fileName = "0000000A0000000B000000000000000C"
    /**
     * 32 bytes, each 7, the one token size the store writes and reads back.
     */
    private val token = ByteArray(32) { 7 }
    private val sent = mutableListOf<Any>()

    /** Runs the state's file work only when asked, so a test sees it pending. */
    private val fileWork = object : CoroutineDispatcher() {
        val tasks = ArrayDeque<Runnable>()
        override fun dispatch(context: CoroutineContext, block: Runnable) = tasks.addLast(block)
        // Runs tasks in queue order. The loop rechecks the queue each time, so a task queued while
        // another runs still runs before runAll returns.
        fun runAll() { while (tasks.isNotEmpty()) tasks.removeFirst().run() }
    }

    /**
     * Defaults to a Linux store with PUBLIC scope, rooted in the temporary directory.
     */
    private fun store(os: String = "Linux", scope: AuthCredentialScope = AuthCredentialScope.PUBLIC) =
        AuthCredentialStore(os, scope = scope, root = { root })

    /**
     * A state that has already accepted a valid hello, which the lookup and save tests start from.
     */
    private fun greeted(store: AuthCredentialStore = store()) =
        AuthClientState(uuid, "Steve", store, fileWork).apply { recordServerHello(ServerHello(1, uuid.toString())) }

    @Test
    fun `hello accepts only the player's canonical identity at version 1, once`() {
        val state = AuthClientState(uuid, "Steve", store(), fileWork)
        // Each of these throws IllegalArgumentException. a-0-b-0-c parses to the same UUID but is
        // not written in full. UUID(0, 1) is another player's id, player is not a UUID, and
        // version 2 is refused.
        for (hello in listOf("a-0-b-0-c", UUID(0, 1).toString(), "player").map { ServerHello(1, it) } + ServerHello(2, uuid.toString())) {
            assertThrows(IllegalArgumentException::class.java) { state.recordServerHello(hello) }
        }
        // Upper-case hex is accepted, and the first valid hello returns true.
        assertTrue(state.recordServerHello(ServerHello(1, uuid.toString().uppercase())))
        // A second valid hello returns false rather than throwing.
        assertFalse(state.recordServerHello(ServerHello(1, uuid.toString())))
    }

    @Test
    fun `one lookup then one save, with rising ids and no overlap`() {
        val state = greeted()
        // The lookup stays pending until runAll, so a save started meanwhile throws
        // IllegalStateException.
        state.startCredentialLookup(RequestCredential(5), { true }, sent::add)
        assertThrows(IllegalStateException::class.java) { state.startCredentialSave(SaveCredential(6, token), { true }, sent::add) }
        fileWork.runAll()
        // Id 5 was used by the lookup and is refused; 7 is higher and is accepted.
        assertThrows(IllegalStateException::class.java) { state.startCredentialSave(SaveCredential(5, token), { true }, sent::add) }
        state.startCredentialSave(SaveCredential(7, token), { true }, sent::add)
        fileWork.runAll()
        // After one save, no further save is accepted, even with a higher id.
        assertThrows(IllegalStateException::class.java) { state.startCredentialSave(SaveCredential(8, token), { true }, sent::add) }
        // Only the two completed operations replied; the refused calls sent nothing.
        assertEquals(listOf(CredentialReply(5, null), CredentialSaved(7, true)), sent)

        val saver = greeted()
        // The order runs one way: a state whose first act is a save refuses a later lookup.
        saver.startCredentialSave(SaveCredential(1, token), { true }, sent::add)
        fileWork.runAll()
        assertThrows(IllegalStateException::class.java) { saver.startCredentialLookup(RequestCredential(2), { true }, sent::add) }
    }

    @Test
    fun `a close during file work drops the reply`() {
        lateinit var state: AuthClientState
        // lateinit lets the root lambda refer to the state. The store asks for its root during the
        // lookup's file work, so the close lands while that work runs, and the reply must then not
        // be sent.
        state = greeted(AuthCredentialStore("Linux", root = { state.close(); root }))
        state.startCredentialLookup(RequestCredential(1), { true }, sent::add)
        fileWork.runAll()
        assertEquals(emptyList<Any>(), sent)
    }

    @Test
    fun `files are named per system and scope, and hold exactly 32 bytes`() {
        // On Windows with LOCAL scope the file is fileName with _local added and no leading dot.
        assertTrue(store("Windows 11", AuthCredentialScope.LOCAL).save(uuid, token))
        assertTrue(Files.exists(root.resolve("${fileName}_local")))
        // On Linux with PUBLIC scope the file is a dot followed by fileName, holding exactly the
        // token's bytes.
        assertTrue(store().save(uuid, token))
        assertArrayEquals(token, Files.readAllBytes(root.resolve(".$fileName")))
        // A 31-byte token is refused with false.
        assertFalse(store().save(uuid, ByteArray(31)))
        // Files of 31 or 33 bytes both load as null, not as a short or trimmed token.
        for (size in listOf(31, 33)) {
            Files.write(root.resolve(".$fileName"), ByteArray(size))
            assertNull(store().load(uuid))
        }
    }

    @Test
    fun `the application-data root is absolute or absent`() {
        val home = "/home/steve"
        // Linux takes XDG_DATA_HOME only when it is absolute; the relative data falls back to
        // home/.local/share. Linux and Mac folder names start with a dot, the Windows one does
        // not.
        assertEquals(Path.of("/data/.win.lava.mod"), applicationDataRoot("Linux", home, mapOf("XDG_DATA_HOME" to "/data")))
        assertEquals(Path.of("$home/.local/share/.win.lava.mod"), applicationDataRoot("Linux", home, mapOf("XDG_DATA_HOME" to "data")))
        assertEquals(Path.of("$home/Library/Application Support/.win.lava.mod"), applicationDataRoot("Mac OS X", home, mapOf()))
        assertEquals(Path.of("/local/win.lava.mod"), applicationDataRoot("Windows 10", home, mapOf("LOCALAPPDATA" to "/local")))
        // A blank home with an empty XDG_DATA_HOME gives no root, and so does an unknown system
        // name.
        assertNull(applicationDataRoot("Linux", " ", mapOf("XDG_DATA_HOME" to "")))
        assertNull(applicationDataRoot("Plan 9", home, mapOf()))
    }

    @Test
    fun `only LAVA addresses on port 25565 get a scope`() {
        // The port defaults to 25565, so each case below varies only the address unless it says
        // otherwise.
        fun scope(address: InetAddress, port: Int = 25565) = LavaEndpoints.credentialScope(InetSocketAddress(address, port))
        val local = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        val mapped = Inet6Address.getByAddress(null, ByteArray(16).also { it[10] = -1; it[11] = -1; it[12] = 127; it[15] = 1 }, -1)
        assertEquals(AuthCredentialScope.LOCAL, scope(mapped))
        assertEquals(AuthCredentialScope.PUBLIC, scope(InetAddress.getByAddress(byteArrayOf(65, 109, 102, 184.toByte()))))
        assertNull(scope(local, 25566))
        assertNull(scope(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 2))))
        assertNull(LavaEndpoints.credentialScope(InetSocketAddress.createUnresolved("127.0.0.1", 25565)))
    }
}
