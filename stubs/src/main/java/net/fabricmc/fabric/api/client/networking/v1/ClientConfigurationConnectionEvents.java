// Stand-in for Fabric API's client configuration connection events.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

public final class ClientConfigurationConnectionEvents {
    public static final Event<Handler> INIT = new Event<>();
    public static final Event<Handler> COMPLETE = new Event<>();
    public static final Event<Handler> DISCONNECT = new Event<>();

    private ClientConfigurationConnectionEvents() {}

    @FunctionalInterface
    public interface Handler {
        void on(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
