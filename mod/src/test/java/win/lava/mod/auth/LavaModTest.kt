/*
 * End-to-end tests over real loopback connections made by TestClient, with the mod's mixins
 * applied. The test plays the server, sends auth messages, and reads the client's decoded replies
 * or its disconnect reason. Port 25565 is the LAVA endpoint and otherPort is not. The credential
 * test writes to the real application-data folder of the running user and system. It deletes the
 * target file first, so the first lookup finds nothing.
 */
package win.lava.mod.auth

import java.nio.file.Files
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import win.lava.mod.auth.protocol.ClientHello
import win.lava.mod.auth.protocol.CredentialReply
import win.lava.mod.auth.protocol.CredentialSaved
import win.lava.mod.auth.protocol.RequestCredential
import win.lava.mod.auth.protocol.SaveCredential
import win.lava.mod.auth.protocol.ServerHello
import win.lava.mod.fabric.RawModPayload
import win.lava.mod.fabric.TestClient

/** What the mod does on LAVA connections, with the mod started by the loader stand-in and its mixins applied. */
class LavaModTest {
    /**
     * The exact disconnect reason the mod gives when auth fails, compared as text.
     */
    private val failureMessage = "Не удалось выполнить вход LAVA. Переподключитесь."

    @Test
    fun `the server's hello is answered once`() {
        val session = TestClient.connect("Steve")
        session.send(ServerHello(1, session.profile.id.toString()))
        assertEquals(ClientHello(1, 1), session.reply())
        session.send(ServerHello(1, session.profile.id.toString()))
        // A repeated hello gets no reply within 500 ms and leaves the connection open.
        assertNull(session.reply(500))
        assertTrue(session.connection.isConnected)
    }

    @Test
    fun `a hello for another player disconnects`() {
        val session = TestClient.connect("Alex")
        session.send(ServerHello(1, UUID(0, 1).toString()))
        assertEquals(failureMessage, session.disconnectReason())
    }

    @Test
    fun `no hello goes to a server that does not list the channel`() {
        // With no sendable channel ids, the server's hello goes unanswered.
        val session = TestClient.connect("Quiet", sendable = emptySet())
        session.send(ServerHello(1, session.profile.id.toString()))
        assertNull(session.reply(500))
    }

    @Test
    fun `other endpoints get nothing and their payloads pass on`() {
        val session = TestClient.connect("Elsewhere", port = TestClient.otherPort)
        session.send(ServerHello(1, session.profile.id.toString()))
        assertNull(session.reply(500))
        // On a non-LAVA port the client sends nothing, and the auth payload reaches the client's
        // own listener unchanged.
        assertEquals(TestClient.authType, (session.client.received.single() as RawModPayload).type())
    }

    @Test
    fun `a saved token is found again on the next connection`() {
        val token = ByteArray(32) { it.toByte() }
        val first = TestClient.connect("Saver")
        val root = AuthCredentialStore.applicationDataRoot(
            System.getProperty("os.name"), System.getProperty("user.home"), System.getenv(),
        )!!
        // A loopback connection uses the _local file, named by the upper-case UUID without dashes,
        // as in AuthRulesTest.
        val file = root.resolve(".${first.profile.id.toString().replace("-", "").uppercase()}_local")
        Files.deleteIfExists(file)
        // The hello must be accepted before a credential request is answered.
        first.hello()
        first.send(RequestCredential(1))
        assertEquals(CredentialReply(1, null), first.reply())
        first.send(SaveCredential(2, token))
        assertEquals(CredentialSaved(2, true), first.reply())
        assertArrayEquals(token, Files.readAllBytes(file))

        // The same name gives the same profile UUID, so this connection reads the file the first
        // one wrote.
        val second = TestClient.connect("Saver")
        second.hello()
        second.send(RequestCredential(1))
        assertArrayEquals(token, (second.reply() as CredentialReply).token)
    }

    @Test
    fun `a malformed payload disconnects with the mod's message`() {
        val session = TestClient.connect("Broken")
        // A single zero byte does not decode as an auth message, and the client disconnects.
        session.server.send(RawModPayload(TestClient.authType, byteArrayOf(0)))
        assertEquals(failureMessage, session.disconnectReason())
    }
}
