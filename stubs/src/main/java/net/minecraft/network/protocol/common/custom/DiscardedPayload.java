// Stand-in for Minecraft's discarded payload: a custom payload of a type that has no codec in the phase.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public record DiscardedPayload(Identifier id) implements CustomPacketPayload {
    @Override
    public Type<DiscardedPayload> type() {
        return new Type<>(id);
    }
}
