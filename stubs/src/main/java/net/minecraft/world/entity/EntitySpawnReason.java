// Stand-in for Minecraft's EntitySpawnReason: why an entity was created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, CHUNK_GENERATION, STRUCTURE, MOB_SUMMONED, COMMAND, TRIGGERED, TRIAL_SPAWNER;

    public static boolean ignoresLightRequirements(EntitySpawnReason reason) {
        return reason == TRIAL_SPAWNER;
    }
}
