/*
 * Adjusts the vanilla camera for the local player after it aligns with its entity, and rescales
 * the field of view. After alignWithEntity, the third-person back view is moved to the position
 * AimCamera.place returns. When a cinematic, the neon ultimate, sleep or a minecart ride applies,
 * AimCamera only learns the vanilla distance instead. CameraImpulse shake and roll are then
 * layered on top. calculateFov's result is multiplied by four power multipliers, and an impulse
 * punch is added.
 */
package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.ConduitCinematicClientState;
import net.lorvaren.compoundvmod.client.TraversalClient;
import net.lorvaren.compoundvmod.client.aim.AimCamera;
import net.lorvaren.compoundvmod.client.beam.HeatVisionPresentation;
import net.lorvaren.compoundvmod.client.feedback.CameraImpulse;
import net.lorvaren.compoundvmod.client.flight.FlightPowerClient;
import net.lorvaren.compoundvmod.client.homelander.HomelanderFlightController;
import net.lorvaren.compoundvmod.client.neon.NeonUltimateClient;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class AimCameraMixin {

    /**
     * Unit direction constants from which forwards, up and left are rebuilt after a roll.
     */
    @Shadow
    @Final
    private static Vector3fc FORWARDS;
    @Shadow
    @Final
    private static Vector3fc UP;
    @Shadow
    @Final
    private static Vector3fc LEFT;

    @Shadow
    private Entity entity;
    @Shadow
    private Level level;
    @Shadow
    private float eyeHeight;
    @Shadow
    private float eyeHeightOld;
    @Shadow
    private float yRot;
    @Shadow
    private Vec3 position;
    @Shadow
    private boolean isPanoramicMode;
    /**
     * Dirty mask that the roll step ORs bits into after changing the rotation.
     */
    @Shadow
    private int matrixPropertiesDirty;
    @Shadow
    @Final
    private Vector3f forwards;
    @Shadow
    @Final
    private Vector3f up;
    @Shadow
    @Final
    private Vector3f left;
    @Shadow
    @Final
    private Quaternionf rotation;

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    protected abstract void move(float forward, float up, float right);

    /**
     * TAIL runs after vanilla has set position and rotation, so the changes here override
     * vanilla's rather than being overwritten by it.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void compoundvmod$presentation(float partialTicks, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the local player's own view is adjusted.
        if (this.entity == null || this.level == null || this.entity != minecraft.player) {
            return;
        }

        // Placement comes before the impulse, so the shake offset is applied on top of the
        // shoulder position instead of being replaced by it.
        compoundvmod$shoulder(minecraft, partialTicks);
        compoundvmod$impulse(partialTicks);
    }

    // SHOULDER-CAM: places the third-person back camera through AimCamera; everywhere else, or when
    // no placement is returned, the vanilla distance is reported instead.
    private void compoundvmod$shoulder(Minecraft minecraft, float partialTicks) {
        // Eye position interpolated between last tick and this tick. At partialTicks 0.5, with y
        // going from 64 to 65 and an eye height of 1.62 on both ticks, eye.y is 64.5 + 1.62 =
        // 66.12.
        Vec3 eye = new Vec3(
                Mth.lerp(partialTicks, this.entity.xo, this.entity.getX()),
                Mth.lerp(partialTicks, this.entity.yo, this.entity.getY()) + Mth.lerp(partialTicks, this.eyeHeightOld, this.eyeHeight),
                Mth.lerp(partialTicks, this.entity.zo, this.entity.getZ())
        );

        // Vanilla framing for other views, conduit cinematics, the neon ultimate, sleeping and minecart rides.
        if (minecraft.options.getCameraType() != CameraType.THIRD_PERSON_BACK
                || ConduitCinematicClientState.active()
                || NeonUltimateClient.localAge(partialTicks) >= 0.0F
                || this.entity instanceof LivingEntity living && living.isSleeping()
                || this.entity.getVehicle() instanceof Minecart) {
            // Reports how far vanilla placed the camera from the interpolated eye.
            AimCamera.vanillaFrame(this.position.distanceTo(eye));
            return;
        }

        // Defaults used for entities that are not living. A living entity at scale 0.5 with camera
        // distance 4 passes 2 to TraversalClient.distance.
        float scale = 1.0F;
        float distance = 4.0F;
        if (this.entity instanceof LivingEntity living) {
            scale = living.getScale();
            distance = (float) living.getAttributeValue(Attributes.CAMERA_DISTANCE);
        }

        Vec3 pose = AimCamera.place(this.level, this.entity, eye, new Vec3(this.forwards), this.yRot, partialTicks, TraversalClient.distance(scale * distance));
        if (pose != null) {
            setPosition(pose);
        } else {
            AimCamera.vanillaFrame(this.position.distanceTo(eye));
        }
    }

    // ROLL-IMPULSE: shifts the camera by the impulse offset, then rolls it about the look axis and
    // rebuilds the direction vectors from the new rotation.
    private void compoundvmod$impulse(float partialTicks) {
        double[] shake = CameraImpulse.offset(partialTicks);
        if (shake != null) {
            // Offset index 0 moves the camera right and index 1 moves it up, with no forward
            // change; a null offset means no shake this frame.
            move(0.0F, (float) shake[1], (float) shake[0]);
        }
        float spin = CameraImpulse.roll(partialTicks);
        if (spin != 0.0F) {
            // Rolling the quaternion alone would leave forwards, up and left stale, so each is
            // rebuilt from its unit constant, and the two low bits of matrixPropertiesDirty are
            // set.
            this.rotation.rotateZ(spin);
            FORWARDS.rotate(this.rotation, this.forwards);
            UP.rotate(this.rotation, this.up);
            LEFT.rotate(this.rotation, this.left);
            this.matrixPropertiesDirty |= 3;
        }
    }

    // SPEED-FX: scales the returned FOV by the combined power multipliers and adds the impulse
    // punch, clamped to 1..179 degrees.
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void compoundvmod$fov(float partialTicks, CallbackInfoReturnable<Float> cir) {
        // Panoramic mode keeps the vanilla FOV untouched.
        if (this.isPanoramicMode) {
            return;
        }

        float multiplier = AimCamera.fovMultiplier(partialTicks)
                * HomelanderFlightController.fovMultiplier(partialTicks)
                * FlightPowerClient.fovMultiplier(partialTicks)
                * HeatVisionPresentation.fovMultiplier(partialTicks);
        float impulse = CameraImpulse.fov(partialTicks);
        // The result is replaced only when something changes it. Vanilla 70 with multiplier 1.1
        // and impulse 2 becomes 79, and 70 with multiplier 3 clamps to 179.
        if (Math.abs(multiplier - 1.0F) > 0.0001F || impulse != 0.0F) {
            cir.setReturnValue(Math.clamp(cir.getReturnValue() * multiplier + impulse, 1.0F, 179.0F));
        }
    }
}
