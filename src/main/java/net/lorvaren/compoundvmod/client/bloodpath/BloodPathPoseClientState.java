/*
 * Keeps the latest pose payload for each entity in the sanguine swarm on the client. update stores
 * or drops an entry, and tick advances a tick counter and prunes entries that are stale or whose
 * entity is missing or dead. update, pose, swarm and tick first compare the current client level
 * with the cached one and empty the map when it changed, so poses do not carry over into another
 * world.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import java.util.HashMap;
import java.util.Map;

import net.lorvaren.compoundvmod.network.BloodPathPoseSyncPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class BloodPathPoseClientState {
    private static final Map<Integer, Pose> POSES = new HashMap<>();
    private static ClientLevel level;
    /**
     * Client tick counter; each stored pose is stamped with it on arrival.
     */
    private static long clock;

    private BloodPathPoseClientState() {
    }

    public static void update(BloodPathPoseSyncPayload payload) {
        checkLevel();
        if (!payload.sanguineSwarm()) {
            POSES.remove(payload.entityId());
        } else {
            POSES.put(payload.entityId(), new Pose(payload, clock));
        }
    }

    public static boolean swarm(int entityId) {
        return pose(entityId) != null;
    }

    public static BloodPathPoseSyncPayload pose(int entityId) {
        checkLevel();
        Pose pose = POSES.get(entityId);
        return pose == null ? null : pose.payload();
    }

    public static void tick() {
        checkLevel();
        clock++;
        // A pose received at clock 10 is dropped on the tick where clock reaches 41. It is also
        // dropped once its entity is gone or dead.
        POSES.entrySet().removeIf(entry -> clock - entry.getValue().receivedAt() > 30L
                || level == null || level.getEntity(entry.getKey()) == null || !level.getEntity(entry.getKey()).isAlive());
    }

    public static void remove(int entityId) {
        POSES.remove(entityId);
    }

    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            POSES.clear();
            level = current;
        }
    }

    public static void clearAll() {
        POSES.clear();
        level = null;
        clock = 0L;
    }

    private record Pose(BloodPathPoseSyncPayload payload, long receivedAt) {
    }
}
