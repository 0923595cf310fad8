/*
 * Keeps the process-wide table of client mod channels and ties each connection's mod state to
 * Fabric's connection lifecycle. register builds a registration, installs its codecs and stores it
 * under the channel's identifier; the first call also hooks the connection events. When a
 * configuration or play connection initializes, freeze blocks further registration. The events
 * then open a phase on the connection's state, mark it ready on join, and end the phase on
 * completion or disconnect.
 */
package win.lava.mod.fabric

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl
import net.minecraft.network.Connection
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier
import win.lava.mod.fabric.mixin.ClientCommonPacketListenerAccessor
import win.lava.mod.protocol.ModPhase
import win.lava.mod.protocol.ModProtocol

/** Client-only Fabric integration for a phase-scoped mod protocol packet. */
internal object FabricModChannels {
    /**
     * Keyed by the parsed channel identifier and touched only inside synchronized methods.
     */
    private val registrations = mutableMapOf<Identifier, ClientModRegistration<*, *>>()
    private var frozen = false
    private var initialized = false

    /**
     * The listener is cast to the accessor interface to reach its Connection; a listener that
     * doesn't implement it causes a ClassCastException.
     */
    fun connection(listener: ClientCommonPacketListenerImpl): Connection =
        (listener as ClientCommonPacketListenerAccessor).lavaConnection()

    @Synchronized
    fun <C2S : Any, S2C : Any> register(
        protocol: ModProtocol<C2S, S2C>,
        handlers: (ClientModHandlers<S2C>.() -> Unit),
    ): ClientModChannel<C2S> {
        // Fails with IllegalStateException after freeze, or when the channel is already
        // registered. The handler builder is applied and snapshotted before anything is stored.
        check(!frozen) { "Mod channel registration is frozen" }
        val id = Identifier.parse(protocol.channel)
        check(id !in registrations) { "Duplicate mod channel registration" }
        val callbacks = ClientModHandlers<S2C>().apply(handlers).snapshot()
        val registration = ClientModRegistration(
            protocol,
            CustomPacketPayload.Type<RawModPayload>(id),
            callbacks,
        )
        // Codecs are registered before the map entry is written, so if registerCodecs throws, the
        // table is left unchanged.
        registration.registerCodecs()
        registrations[id] = registration
        initializeLifecycle()
        return ClientModChannel(registration)
    }

    @Synchronized
    fun freeze() {
        frozen = true
    }

    @Synchronized
    internal fun isCurrent(registration: ClientModRegistration<*, *>): Boolean =
        registrations[registration.type.id()] === registration

    /**
     * Its body runs once. It is reached only from register, which already holds the object's lock.
     */
    private fun initializeLifecycle() {
        if (initialized) {
            return
        }
        initialized = true

        // freeze runs before the phase begins, so no channel can be added once a connection uses
        // the table. Configuration passes true and play passes false as beginPhase's last
        // argument.
        ClientConfigurationConnectionEvents.INIT.register { listener, _ ->
            freeze()
            connection(listener).modState().beginPhase(
                ModPhase.CONFIGURATION,
                listener,
                ClientConfigurationNetworking.getSendable(),
                true,
            )
        }
        ClientConfigurationConnectionEvents.COMPLETE.register { listener, _ ->
            connection(listener).modState().endPhase(listener)
        }
        ClientConfigurationConnectionEvents.DISCONNECT.register { listener, _ ->
            connection(listener).modState().endPhase(listener)
        }
        ClientPlayConnectionEvents.INIT.register { listener, _ ->
            freeze()
            connection(listener).modState().beginPhase(
                ModPhase.GAMEPLAY,
                listener,
                ClientPlayNetworking.getSendable(),
                false,
            )
        }
        ClientPlayConnectionEvents.JOIN.register { listener, _, _ ->
            connection(listener).modState().markReady(listener)
        }
        ClientPlayConnectionEvents.DISCONNECT.register { listener, _ ->
            connection(listener).modState().endPhase(listener)
        }
    }
}

internal fun Connection.modState(): ClientModConnectionState =
    (this as ModConnectionAccess).lavaModState()
