package win.lava.mod.fabric.mixin;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.Connection;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the connection of a configuration or play listener. */
@Mixin(ClientCommonPacketListenerImpl.class)
public interface ClientCommonPacketListenerAccessor {
    /**
     * Both configuration and play listeners inherit this field, so one accessor serves both
     * phases.
     */
    @Accessor("connection")
    Connection lavaConnection();
}
