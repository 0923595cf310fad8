// Stand-in for Minecraft's client-side configuration listener; fires Fabric API's configuration events.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
    private final GameProfile profile;

    public ClientConfigurationPacketListenerImpl(
        Minecraft minecraft, Connection connection, GameProfile profile, Set<Identifier> sendable) {
        super(minecraft, connection, sendable);
        this.profile = profile;
    }

    @Override
    public ConnectionProtocol protocol() {
        return ConnectionProtocol.CONFIGURATION;
    }

    @Override
    public void onStart() {
        super.onStart();
        ClientConfigurationConnectionEvents.INIT.fire(handler -> handler.on(this, minecraft));
    }

    @Override
    public void onDisconnect(Component reason) {
        ClientConfigurationConnectionEvents.DISCONNECT.fire(handler -> handler.on(this, minecraft));
    }

    /** Configuration ends; the play listener takes over and the player joins the world. */
    public ClientPacketListener finishConfiguration() {
        ClientConfigurationConnectionEvents.COMPLETE.fire(handler -> handler.on(this, minecraft));
        ClientPacketListener play = new ClientPacketListener(minecraft, connection, sendable());
        connection.setListener(play);
        // The play listener joins at once here; in the game, handleLogin runs only when the
        // server's login packet arrives.
        play.handleLogin();
        return play;
    }
}
