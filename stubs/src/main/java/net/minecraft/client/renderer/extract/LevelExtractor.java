// Stand-in for Minecraft's LevelExtractor: only the target of the mod's (unapplied) visibility mixin; no members are called.
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
}
