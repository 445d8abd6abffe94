// Stand-in for Minecraft's ClientInput: the keys held this tick and the resulting move vector.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Input keyPresses = new Input(false, false, false, false, false, false, false);
    protected Vec2 moveVector = new Vec2(0.0F, 0.0F);

    public void tick() {
    }

    public Vec2 getMoveVector() {
        return moveVector;
    }
}
