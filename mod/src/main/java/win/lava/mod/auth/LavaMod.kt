/*
 * Registers the client side of the LAVA authentication channel and binds per-connection auth state
 * to configuration-phase connections. When a configuration connection starts and its remote
 * address maps to a credential scope, an AuthClientState is attached to it. Each packet handler
 * resolves that attachment and state, and returns silently if either is absent. The handlers for
 * server hello, credential requests and credential saves delegate to the state and reply only
 * while the same attachment is still in place. Protocol failures are logged and end the
 * connection.
 */
package win.lava.mod.auth

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import win.lava.mod.auth.mixin.ConfigurationProfileAccessor
import win.lava.mod.auth.protocol.AuthC2SMessage
import win.lava.mod.auth.protocol.AuthProtocol
import win.lava.mod.auth.protocol.ClientHello
import win.lava.mod.auth.protocol.RequestCredential
import win.lava.mod.auth.protocol.SaveCredential
import win.lava.mod.auth.protocol.ServerHello
import win.lava.mod.fabric.ClientModChannel
import win.lava.mod.fabric.FabricModChannels

public object LavaMod : ClientModInitializer {
    /**
     * Sent as both values of ClientHello and logged twice on failure, so this one number stands
     * for both the mod and the protocol version.
     */
    public const val VERSION: Int = 1

    private val logger: Logger = LoggerFactory.getLogger("LavaAuth")
    /**
     * Assigned at the start of onInitializeClient; the handler lambdas read it only when packets
     * arrive, after that assignment.
     */
    private lateinit var channel: ClientModChannel<AuthC2SMessage>

    private val protocolFailure: MutableComponent = Component.literal(
        "Не удалось выполнить вход LAVA. Переподключитесь.",
    )

    override fun onInitializeClient() {
        channel = FabricModChannels.register(AuthProtocol) {
            on<ServerHello> handler@{ connection, packet ->
                val attachment = channel.attachment(connection) ?: return@handler
                val state = attachment.state as? AuthClientState ?: return@handler
                // A ClientHello is sent only when recordServerHello returns true, and the guard
                // skips the send if the connection has since been given a different attachment.
                if (state.recordServerHello(packet)) {
                    channel.send(connection, ClientHello(VERSION, VERSION)) {
                        channel.attachment(connection) === attachment
                    }
                }
            }

            on<RequestCredential> handler@{ connection, packet ->
                val attachment = channel.attachment(connection) ?: return@handler
                val state = attachment.state as? AuthClientState ?: return@handler
                // Replies are only sent while this attachment and state are still the live ones.
                val current = {
                    attachment.isActive && channel.attachment(connection) === attachment &&
                        attachment.state === state
                }
                // The state gets the liveness predicate and sends replies through a callback, so
                // it can check the predicate before doing work as well as when replying.
                state.startCredentialLookup(packet, current) { reply ->
                    channel.send(connection, reply, current)
                }
            }

            on<SaveCredential> handler@{ connection, packet ->
                val attachment = channel.attachment(connection) ?: return@handler
                val state = attachment.state as? AuthClientState ?: return@handler
                // Same liveness check as for credential requests, rebuilt here because it captures
                // this packet's attachment and state.
                val current = {
                    attachment.isActive && channel.attachment(connection) === attachment &&
                        attachment.state === state
                }
                state.startCredentialSave(packet, current) { reply ->
                    channel.send(connection, reply, current)
                }
            }

            onFailure { connection, failure ->
                logger.warn(
                    "LAVA authentication protocol failed: {} (mod {}, protocol {}); disconnecting.",
                    failure,
                    VERSION,
                    VERSION,
                )
                // Ends the connection with a fixed user-facing message; the failure details go
                // only to the log.
                connection.disconnect(protocolFailure)
            }
        }

        ClientConfigurationConnectionEvents.INIT.register { listener, _ ->
            val connection = FabricModChannels.connection(listener)
            // A connection whose remote address yields no credential scope gets no attachment
            // here.
            val credentialScope = LavaEndpoints.credentialScope(connection.remoteAddress) ?: return@register
            val profile = (listener as ConfigurationProfileAccessor).lavaConfigurationProfile()
            val attachment = channel.attach(connection)
            // The active check and the state install happen under the attachment's lock, and
            // state.close is registered with onClose at the same time.
            synchronized(attachment) {
                if (attachment.isActive) {
                    val state = AuthClientState(
                        profileUuid = profile.id,
                        profileName = profile.name,
                        credentialStore = AuthCredentialStore(scope = credentialScope),
                    )
                    attachment.state = state
                    attachment.onClose(state::close)
                }
            }
        }
    }
}
