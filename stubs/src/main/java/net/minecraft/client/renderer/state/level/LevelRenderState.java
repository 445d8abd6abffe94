// Stand-in for Minecraft's LevelRenderState: what a level frame extracted, here only the camera state.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
