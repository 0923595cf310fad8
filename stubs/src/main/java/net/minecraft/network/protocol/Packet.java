// Stand-in for Minecraft's packet type; the listener type says which side handles it.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {}
