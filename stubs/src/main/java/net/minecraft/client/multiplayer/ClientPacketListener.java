// Stand-in for Minecraft's client-side play listener; fires Fabric API's play events.
package net.minecraft.client.multiplayer;

import java.util.Set;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    public ClientPacketListener(Minecraft minecraft, Connection connection, Set<Identifier> sendable) {
        super(minecraft, connection, sendable);
    }

    @Override
    public ConnectionProtocol protocol() {
        return ConnectionProtocol.PLAY;
    }

    @Override
    public void onStart() {
        super.onStart();
        ClientPlayConnectionEvents.INIT.fire(handler -> handler.on(this, minecraft));
    }

    /** The server's login packet: the player is in the world. */
    public void handleLogin() {
        // The game's handleLogin takes the server's login packet and sets up the world and player;
        // this one only fires JOIN.
        ClientPlayConnectionEvents.JOIN.fire(handler -> handler.on(
            this, payload -> connection.send(new ServerboundCustomPayloadPacket(payload)), minecraft));
    }

    @Override
    public void onDisconnect(Component reason) {
        ClientPlayConnectionEvents.DISCONNECT.fire(handler -> handler.on(this, minecraft));
    }
}
