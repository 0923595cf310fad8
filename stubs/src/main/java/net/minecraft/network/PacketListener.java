// Stand-in for Minecraft's packet listener: handles the packets that reach the end of a connection's pipeline.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public interface PacketListener {
    ConnectionProtocol protocol();

    void handlePacket(Packet<?> packet);

    /** Called once the listener is the connection's current one. */
    default void onStart() {}

    default void onDisconnect(Component reason) {}
}
