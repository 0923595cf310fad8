// Stand-in for Fabric API's payload type registry: one codec per payload type, direction and phase.
// The Minecraft stand-in's Connection encodes and decodes custom payloads with them.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry[] REGISTRIES = {
        new PayloadTypeRegistry(), new PayloadTypeRegistry(), new PayloadTypeRegistry(), new PayloadTypeRegistry(),
    };

    private final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    private static PayloadTypeRegistry of(PacketFlow flow, ConnectionProtocol protocol) {
        return REGISTRIES[flow.ordinal() * 2 + protocol.ordinal()];
    }

    public static PayloadTypeRegistry clientboundConfiguration() {
        return of(PacketFlow.CLIENTBOUND, ConnectionProtocol.CONFIGURATION);
    }

    public static PayloadTypeRegistry serverboundConfiguration() {
        return of(PacketFlow.SERVERBOUND, ConnectionProtocol.CONFIGURATION);
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return of(PacketFlow.CLIENTBOUND, ConnectionProtocol.PLAY);
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return of(PacketFlow.SERVERBOUND, ConnectionProtocol.PLAY);
    }

    /**
     * Unlike Fabric API's register, which returns the type paired with its codec, this one returns
     * nothing; both throw IllegalArgumentException for an id already registered in that registry.
     */
    public <T extends CustomPacketPayload> void register(
        CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type is already registered: " + type.id());
        }
    }

    /** The codec of a payload type in that direction and phase, or null for an unknown type. */
    @SuppressWarnings("unchecked")
    public static StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec(
        PacketFlow flow, ConnectionProtocol protocol, Identifier id) {
        return (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) of(flow, protocol).codecs.get(id);
    }
}
