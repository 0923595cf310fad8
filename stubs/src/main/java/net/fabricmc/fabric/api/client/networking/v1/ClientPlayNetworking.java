// Stand-in for Fabric API's client play networking, acting on the current play listener.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    public static Set<Identifier> getSendable() {
        return listener().sendable();
    }

    /** Returns false when the type already has a receiver on this connection. */
    public static <T extends CustomPacketPayload> boolean registerReceiver(
        CustomPacketPayload.Type<T> type, BiConsumer<T, Minecraft> receiver) {
        // The receiver here gets the client, whereas Fabric API's handler gets a context.
        return listener().registerReceiver(type, receiver);
    }

    private static ClientPacketListener listener() {
        return (ClientPacketListener) ClientCommonPacketListenerImpl.current();
    }
}
