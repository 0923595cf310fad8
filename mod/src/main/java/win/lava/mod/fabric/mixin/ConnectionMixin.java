/*
 * Adds a ClientModConnectionState field to every Connection, built with that connection. It is
 * exposed through ModConnectionAccess, so code can cast a Connection to that interface to reach
 * it.
 */
package win.lava.mod.fabric.mixin;

import io.netty.channel.ChannelHandlerContext;
import net.minecraft.network.Connection;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import win.lava.mod.fabric.ClientModConnectionState;
import win.lava.mod.fabric.ModConnectionAccess;

/** Gives each connection one mod state, whose handler is installed once the Netty channel is active. */
@Mixin(Connection.class)
public abstract class ConnectionMixin implements ModConnectionAccess {
    @Unique
    private final ClientModConnectionState lavaModState = new ClientModConnectionState((Connection) (Object) this);

    /**
     * Runs after channelActive completes. The state already exists from construction, and only
     * here does it get the live Netty channel to install its handler on.
     */
    @Inject(method = "channelActive", at = @At("TAIL"))
    private void lavaInstallModHandler(ChannelHandlerContext context, CallbackInfo info) {
        lavaModState.install(context.channel());
    }

    @Override
    public ClientModConnectionState lavaModState() {
        return lavaModState;
    }
}
