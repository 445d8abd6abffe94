package net.lorvaren.compoundvmod.client.beam;

import java.util.HashMap;
import java.util.Map;

import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * One place for every beam's visual origin: the eye pair, the chest and the
 * palms. Third person, the points come from the captured model parts when a
 * fresh capture exists; first person, the camera pose supplies eyes and chest.
 * Without a capture, the points are estimated from the entity's look.
 */
public final class BeamAnchors {

    /** How many game ticks a captured frame stays usable. */
    private static final long STALE_TICKS = 3;

    /** Socket positions relative to the player, as of the last in-level render. */
    private static final Map<Integer, Captured> CAPTURED = new HashMap<>();

    private BeamAnchors() {
    }

    /** Stored as offsets from the entity's position. */
    record Captured(
            Vec3 leftEye,
            Vec3 rightEye,
            Vec3 chest,
            Vec3 leftHand,
            Vec3 rightHand,
            long tick
    ) {
    }

    static void capture(int entity,
            Vec3 origin,
            Vec3 leftEye,
            Vec3 rightEye,
            Vec3 chest,
            Vec3 leftHand,
            Vec3 rightHand) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Caps the map so entries for entities that left never pile up; past 64 entries everything
        // is dropped and refilled by the next frames.
        if (CAPTURED.size() > 64) {
            CAPTURED.clear();
        }
        // Offsets from the entity origin let readers re-add a partial-tick position, so anchors
        // follow smooth movement between captures.
        CAPTURED.put(entity, new Captured(
                leftEye.subtract(origin),
                rightEye.subtract(origin),
                chest.subtract(origin),
                leftHand.subtract(origin),
                rightHand.subtract(origin),
                level.getGameTime()
        ));
    }

    static void clear() {
        CAPTURED.clear();
    }

    /**
     * A capture older than STALE_TICKS game ticks, or one taken with no level loaded, counts as
     * absent.
     */
    private static Captured fresh(Entity body) {
        Captured captured = CAPTURED.get(body.getId());
        ClientLevel level = Minecraft.getInstance().level;
        return captured != null && level != null
                && level.getGameTime() - captured.tick() <= STALE_TICKS
                ? captured : null;
    }

    /** Whether this body is being drawn from the camera this frame. */
    public static boolean firstPerson(Entity body) {
        Minecraft client = Minecraft.getInstance();
        return body == client.player && client.options.getCameraType().isFirstPerson();
    }

    /** The two eyes, in world space. */
    public static Vec3[] eyes(Entity body, float partial) {
        // First person, the model is not drawn, so eyes hang off the camera: 0.16 ahead, 0.085
        // below, and 0.082 to each side.
        if (firstPerson(body)) {
            Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
            Vec3 forward = vec(camera.forwardVector());
            Vec3 up = vec(camera.upVector());
            Vec3 left = vec(camera.leftVector());
            Vec3 base = camera.position()
                    .add(forward.scale(0.16))
                    .subtract(up.scale(0.085));
            return new Vec3[]{
                    base.add(left.scale(0.082)),
                    base.subtract(left.scale(0.082))
            };
        }
        Captured captured = fresh(body);
        Vec3 origin = body.getPosition(partial);
        if (captured != null) {
            return new Vec3[]{
                    origin.add(captured.leftEye()),
                    origin.add(captured.rightEye())
            };
        }
        // Fallback guess from the look vector, with every offset scaled by the entity's size.
        Vec3 eye = body.getEyePosition(partial);
        Vec3 look = body.getViewVector(partial);
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        // Looking almost straight up or down makes the cross product vanish; world x stands in as
        // the side axis.
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        float scale = body instanceof LivingEntity living
                ? living.getScale() : 1.0F;
        Vec3 face = eye.add(look.scale(0.26 * scale))
                .add(0, -0.02 * scale, 0);
        return new Vec3[]{
                face.subtract(side.scale(0.125 * scale)),
                face.add(side.scale(0.125 * scale))
        };
    }

    /** Midpoint of both eyes. */
    public static Vec3 brow(Entity body, float partial) {
        Vec3[] eyes = eyes(body, partial);
        return eyes[0].add(eyes[1]).scale(0.5);
    }

    /** Chest origin. */
    public static Vec3 chest(Entity body, float partial) {
        // First person, the chest sits 0.45 ahead of the camera and 0.55 below it.
        if (firstPerson(body)) {
            Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
            return camera.position()
                    .add(vec(camera.forwardVector()).scale(0.45))
                    .subtract(vec(camera.upVector()).scale(0.55));
        }
        Captured captured = fresh(body);
        if (captured != null) {
            return body.getPosition(partial).add(captured.chest());
        }
        return AimSource.CHEST.at(body, partial);
    }

    /** The palm of one hand. */
    public static Vec3 hand(Entity body, int hand, float partial) {
        // First person never uses a capture for palms and always goes to the aim source; hand 0 is
        // the left palm and any other value the right.
        Captured captured = firstPerson(body) ? null : fresh(body);
        if (captured != null) {
            return body.getPosition(partial)
                    .add(hand == 0 ? captured.leftHand() : captured.rightHand());
        }
        return (hand == 0 ? AimSource.LEFT_PALM : AimSource.RIGHT_PALM)
                .at(body, partial);
    }

    private static Vec3 vec(Vector3fc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
