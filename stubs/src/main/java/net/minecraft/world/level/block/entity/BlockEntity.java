// Stand-in for Minecraft's BlockEntity: extra data at a block position; the block map holds none, so it is never handed out.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
    public void setChanged() {
    }
}
