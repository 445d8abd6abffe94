// Stand-in for Minecraft's PlayerSkin: the textures a player is drawn with; every player wears the default skin.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body) {
    public static final PlayerSkin DEFAULT = new PlayerSkin(
            new Texture(Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")));

    public record Texture(Identifier texturePath) {
    }
}
