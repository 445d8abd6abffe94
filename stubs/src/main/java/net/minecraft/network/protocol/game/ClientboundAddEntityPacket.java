// Stand-in for Minecraft's ClientboundAddEntityPacket: an entity's spawn data as sent to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket {
    private final Vec3 movement;

    public ClientboundAddEntityPacket(Entity entity) {
        this.movement = entity.getDeltaMovement();
    }

    public Vec3 getMovement() {
        return movement;
    }
}
