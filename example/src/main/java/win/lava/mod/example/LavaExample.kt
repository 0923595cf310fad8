/*
 * Runs both ends of one connection in a single process to show the auth channel at work. It
 * listens on loopback, then connects a client configuration listener whose sendable channel ids
 * hold only the auth channel. It plays the server's side by sending the auth payloads named on the
 * command line. After each step it waits up to a second for the client's answer and prints it,
 * decoded with AuthProtocol. It also prints any payloads that reached the client's own listener,
 * and the disconnect reason if the connection dropped. The servers queue hands each accepted
 * server listener to the loop, so every connect is paired with one take.
 */
package win.lava.mod.example

import com.mojang.authlib.GameProfile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.fabricmc.loader.standin.Launcher
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import net.minecraft.network.Connection
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl
import win.lava.mod.auth.protocol.AuthProtocol
import win.lava.mod.auth.protocol.AuthS2CMessage
import win.lava.mod.auth.protocol.CredentialReply
import win.lava.mod.auth.protocol.RequestCredential
import win.lava.mod.auth.protocol.SaveCredential
import win.lava.mod.auth.protocol.ServerHello
import win.lava.mod.fabric.RawModPayload

/**
 * Payload type for the auth channel's identifier. It is given to the client as its sendable
 * channel, and it wraps both encoded messages and hand-written raw bytes, so a raw step reaches
 * the same channel.
 */
private val authType = CustomPacketPayload.Type<RawModPayload>(Identifier.parse(AuthProtocol.channel))

/**
 * A player's client with the mod meets a LAVA server that this example plays on 127.0.0.1, port
 * 25565 unless --port=N names another. Arguments: the player's name, then the server's steps.
 */
fun main(args: Array<String>) {
    // --port=N may appear anywhere in the arguments; for example, --port=25570 gives 25570. A
    // non-numeric N throws NumberFormatException from toInt.
    val port = args.firstOrNull { it.startsWith("--port=") }?.substringAfter('=')?.toInt() ?: 25565
    // With the port argument removed, the first remaining word is the player's name wherever
    // --port sits.
    val words = args.filterNot { it.startsWith("--port=") }
    require(words.isNotEmpty()) { "usage: NAME [--port=N] [hello[=UUID]] [request=ID] [save=ID:HEX] [raw=HEX] [complete] [reconnect]" }
    Launcher.startClient()
    val name = words.first()
    // An offline-mode server derives the player's UUID from the name.
    val profile = GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name)
    val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
    val servers = LinkedBlockingQueue<ServerConfigurationPacketListenerImpl>()
    // Each accepted connection gets a server configuration listener, queued in the order
    // connections arrive.
    Connection.listen(address) { connection ->
        servers.add(ServerConfigurationPacketListenerImpl(connection).also(connection::setListener))
    }
    println("$name (${profile.id}) connects to $address")

    var connection = Connection.connectToServer(address)
    var client: ClientCommonPacketListenerImpl = startConfiguration(connection, profile)
    // Blocks until the server side of this connection is accepted; only one connection is open at
    // a time, so the listener taken is this one's.
    var server = servers.take()
    for (step in words.drop(1)) {
        println("> $step")
        // The text after the first '=': save=5:0A0B gives request id 5 and the bytes 0x0A 0x0B.
        // With no '=' the value is empty, and hello then sends the profile's own UUID.
        val value = step.substringAfter('=', "")
        // Counts what the client listener had already received, so only payloads that arrive
        // during this step are printed below.
        val seen = client.received.size
        when (step.substringBefore('=')) {
            "hello" -> server.send(encode(ServerHello(1, value.ifEmpty { profile.id.toString() })))
            "request" -> server.send(encode(RequestCredential(value.toLong())))
            "save" -> server.send(encode(SaveCredential(value.substringBefore(':').toLong(), hex(value.substringAfter(':')))))
            "raw" -> server.send(RawModPayload(authType, hex(value)))
            "complete" -> client = (client as ClientConfigurationPacketListenerImpl).finishConfiguration()
            "reconnect" -> {
                connection.disconnect(Component.literal("Reconnecting"))
                // Waits for the old channel to close fully before a new connection is opened.
                connection.channel().closeFuture().syncUninterruptibly()
                connection = Connection.connectToServer(address)
                client = startConfiguration(connection, profile)
                server = servers.take()
            }
            else -> println("  unknown step")
        }
        // The client answers from its own threads; a second is enough for a reply or a disconnect.
        val reply = (server.received.poll(1, TimeUnit.SECONDS) as RawModPayload?)?.let { AuthProtocol.decodeC2S(it.bytes) }
        println(if (reply == null) "  client sent nothing" else "  client sent $reply")
        // The reply's toString keeps the token out; the server, played here, may show it.
        (reply as? CredentialReply)?.token?.let { println("  token: ${HexFormat.of().formatHex(it)}") }
        // The first seen entries were printed in earlier steps; the rest came in during this one.
        client.received.drop(seen).forEach {
            println("  reached the client's listener untouched: ${it.type().id()} (${it.javaClass.simpleName})")
        }
        // The disconnect reason is read only once the connection reports it is closed.
        if (!connection.isConnected) println("  disconnected: ${connection.disconnectReason.string}")
    }
}

/**
 * Used for the first connect and each reconnect. It makes the new listener the connection's
 * listener before any packet is handled.
 */
private fun startConfiguration(connection: Connection, profile: GameProfile) =
    ClientConfigurationPacketListenerImpl(Minecraft.getInstance(), connection, profile, setOf(authType.id))
        .also(connection::setListener)

/**
 * Builds the same raw payload that the raw step builds by hand, from the protocol's
 * server-to-client encoding.
 */
private fun encode(message: AuthS2CMessage) = RawModPayload(authType, AuthProtocol.encodeS2C(message))

/**
 * Odd-length or non-hex text throws IllegalArgumentException from HexFormat.
 */
private fun hex(text: String): ByteArray = HexFormat.of().parseHex(text)
