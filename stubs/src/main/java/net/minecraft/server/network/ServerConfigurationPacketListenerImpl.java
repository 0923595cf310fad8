// Stand-in for Minecraft's server-side configuration listener: queues the custom payloads that the
// client sends and sends custom payloads to it.
package net.minecraft.server.network;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerConfigurationPacketListenerImpl implements PacketListener {
    private final Connection connection;
    /** The custom payloads the client sent, in order. */
    public final BlockingQueue<CustomPacketPayload> received = new LinkedBlockingQueue<>();

    public ServerConfigurationPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public ConnectionProtocol protocol() {
        return ConnectionProtocol.CONFIGURATION;
    }

    @Override
    public void handlePacket(Packet<?> packet) {
        // All packets are queued as custom payloads here; the game's listener handles many types.
        received.add(((ServerboundCustomPayloadPacket) packet).payload());
    }

    public void send(CustomPacketPayload payload) {
        connection.send(new ClientboundCustomPayloadPacket(payload));
    }
}
