// Stand-in for Fabric API's client play connection events.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Handler> INIT = new Event<>();
    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Handler> DISCONNECT = new Event<>();

    private ClientPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Handler {
        void on(ClientPacketListener handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Join {
        void on(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }
}
