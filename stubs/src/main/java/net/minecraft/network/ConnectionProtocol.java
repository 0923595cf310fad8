// Stand-in for Minecraft's connection protocols; only the two that carry custom payloads.
package net.minecraft.network;

public enum ConnectionProtocol {
    CONFIGURATION,
    PLAY,
}
