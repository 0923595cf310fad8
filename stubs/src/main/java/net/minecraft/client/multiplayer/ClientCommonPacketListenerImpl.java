// Stand-in for Minecraft's client-side listener of the configuration and play phases, with the parts
// of Fabric API's networking that live on it: the channels the server declared, and the receivers.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public abstract class ClientCommonPacketListenerImpl implements PacketListener {
    private static volatile ClientCommonPacketListenerImpl current;

    protected final Minecraft minecraft;
    protected final Connection connection;
    private final Set<Identifier> sendable;
    private final Map<Identifier, BiConsumer<CustomPacketPayload, Minecraft>> receivers = new ConcurrentHashMap<>();
    /** The custom payloads that reached this listener, in order. */
    public final List<CustomPacketPayload> received = new CopyOnWriteArrayList<>();

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection, Set<Identifier> sendable) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.sendable = Set.copyOf(sendable);
    }

    /** The listener that the client's connection started last. */
    public static ClientCommonPacketListenerImpl current() {
        return current;
    }

    @Override
    public void onStart() {
        current = this;
    }

    @Override
    public void handlePacket(Packet<?> packet) {
        // Every packet is taken as a custom payload here; the game's listener also handles many
        // other packet types.
        CustomPacketPayload payload = ((ClientboundCustomPayloadPacket) packet).payload();
        received.add(payload);
        BiConsumer<CustomPacketPayload, Minecraft> receiver = receivers.get(payload.type().id());
        if (receiver != null) receiver.accept(payload, minecraft);
    }

    /** The channels the server declared it accepts. */
    public Set<Identifier> sendable() {
        return sendable;
    }

    /** Returns false when the type already has a receiver on this listener. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> boolean registerReceiver(
        CustomPacketPayload.Type<T> type, BiConsumer<T, Minecraft> receiver) {
        return receivers.putIfAbsent(type.id(), (BiConsumer<CustomPacketPayload, Minecraft>) receiver) == null;
    }
}
