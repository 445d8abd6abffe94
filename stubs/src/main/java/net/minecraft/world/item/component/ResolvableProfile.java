// Stand-in for Minecraft's ResolvableProfile: a player profile, or just an id to be resolved later; plain values.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public final class ResolvableProfile {
    private final UUID id;
    private final GameProfile profile;

    private ResolvableProfile(UUID id, GameProfile profile) {
        this.id = id;
        this.profile = profile;
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile.id(), profile);
    }

    public static ResolvableProfile createUnresolved(UUID id) {
        return new ResolvableProfile(id, null);
    }

    public UUID id() {
        return id;
    }

    public GameProfile profile() {
        return profile;
    }
}
