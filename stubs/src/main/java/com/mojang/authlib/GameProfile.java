// Stand-in for Mojang's authlib: the player's profile, as the client holds it.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
