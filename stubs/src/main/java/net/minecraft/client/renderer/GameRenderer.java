// Stand-in for Minecraft's GameRenderer: holds the main camera, which follows the local player when asked for.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) mainCamera.focus(minecraft.player);
        return mainCamera;
    }

    public Camera getMainCamera() {
        return mainCamera();
    }
}
