/*
 * Mixin generates lavaConfigurationProfile as a getter for the listener's private profile field.
 * Mod code casts the listener to this interface to read it.
 */
package win.lava.mod.auth.mixin;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the player's profile from the configuration listener. */
@Mixin(ClientConfigurationPacketListenerImpl.class)
public interface ConfigurationProfileAccessor {
    @Accessor("profile")
    GameProfile lavaConfigurationProfile();
}
