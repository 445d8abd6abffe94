// Stand-in for Minecraft's AvatarRenderState: a player-like avatar's frame (entity id, spectator/cape flags, stuck arrows).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public boolean isSpectator;
    public boolean showCape = true;
    public int arrowCount;
    public int stingerCount;
}
