/*
 * Shared harness for the connection tests. On first use it starts the client and listens on
 * loopback at 25565 and at a port the system picks. Each connect opens a real connection and
 * installs a client configuration listener with the given sendable channel ids. It then takes the
 * next server listener from a queue the accept callback fills. A Session sends auth messages from
 * the server side and reads, with timeouts, what the client sent.
 */
package win.lava.mod.fabric

import com.mojang.authlib.GameProfile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.fabricmc.loader.standin.Launcher
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import net.minecraft.network.Connection
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl
import win.lava.mod.auth.protocol.AuthProtocol
import win.lava.mod.auth.protocol.AuthS2CMessage
import win.lava.mod.auth.protocol.ServerHello

/**
 * Starts the mod through the loader stand-in, and connects players' clients to servers on loopback:
 * the LAVA endpoint 127.0.0.1:25565 and a port of no LAVA endpoint.
 */
internal object TestClient {
    val authType = CustomPacketPayload.Type<RawModPayload>(Identifier.parse(AuthProtocol.channel))
    private val loopback = InetAddress.getLoopbackAddress()
    private val servers = LinkedBlockingQueue<ServerConfigurationPacketListenerImpl>()

    /**
     * Runs after the properties above and before otherPort is set, so the queue exists and the
     * client is started before any socket opens.
     */
    init {
        Launcher.startClient()
        listen(25565)
    }

    /**
     * Port 0 lets the system pick a free port, read back from the bound address.
     */
    val otherPort = (listen(0).localAddress() as InetSocketAddress).port

    private fun listen(port: Int) = Connection.listen(InetSocketAddress(loopback, port)) {
        servers.add(ServerConfigurationPacketListenerImpl(it).also(it::setListener))
    }

    fun connect(name: String, port: Int = 25565, sendable: Set<Identifier> = setOf(authType.id)): Session {
        val connection = Connection.connectToServer(InetSocketAddress(loopback, port))
        // The id comes from the name's bytes alone, so the same name gives the same profile id in
        // every session.
        val profile = GameProfile(UUID.nameUUIDFromBytes(name.toByteArray()), name)
        val client = ClientConfigurationPacketListenerImpl(Minecraft.getInstance(), connection, profile, sendable)
        connection.setListener(client)
        // Listeners are queued in accept order, so take pairs this connect with its own server
        // listener when connects run one at a time.
        return Session(profile, connection, client, servers.take())
    }

    class Session(
        val profile: GameProfile,
        val connection: Connection,
        val client: ClientConfigurationPacketListenerImpl,
        val server: ServerConfigurationPacketListenerImpl,
    ) {
        fun send(message: AuthS2CMessage) = server.send(RawModPayload(authType, AuthProtocol.encodeS2C(message)))

        /** The next payload the client sent, or null when none comes in time. */
        fun next(millis: Long = 2000): CustomPacketPayload? = server.received.poll(millis, TimeUnit.MILLISECONDS)

        /**
         * Decodes the next client payload as an auth message; null when nothing arrives in time.
         */
        fun reply(millis: Long = 2000) = (next(millis) as RawModPayload?)?.let { AuthProtocol.decodeC2S(it.bytes) }

        /**
         * Sends a hello that matches the profile and requires an answer, so later requests follow
         * an accepted hello.
         */
        fun hello() = send(ServerHello(1, profile.id.toString())).also { checkNotNull(reply()) }

        fun disconnectReason(): String {
            // Waits up to five seconds for the channel to close, so the reason is set before it is
            // read.
            connection.channel().closeFuture().await(5000)
            return connection.disconnectReason.string
        }
    }
}
