// Stand-in for Minecraft's AbstractContainerMenu: the player's open menu; there is no client view to resend to.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void broadcastFullState() {
    }
}
