/*
 * Copies each player's mod power state into its avatar render state during extraction, then reads
 * it back when posing the body and choosing its skin texture. The extraction hook fills
 * IAvatarRenderState fields and render-state data keys from per-entity client state. The local
 * player reads its own client state, and other players read synced or remote state keyed by entity
 * id or UUID. The rotation hook turns those fields into pose-stack transforms, and the texture
 * hook swaps the skin, so both only see what extraction last wrote. While a uranium field
 * suppresses power rendering, extraction resets every mod field and the texture hook leaves the
 * vanilla skin.
 */
package net.lorvaren.compoundvmod.mixin.client;

import com.mojang.math.Axis;

import net.lorvaren.compoundvmod.client.BoneFormClientState;
import net.lorvaren.compoundvmod.client.HomelanderClientState;
import net.lorvaren.compoundvmod.client.InkClientState;
import net.lorvaren.compoundvmod.client.StarlightFlightClientState;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.mixin_util.client.IAvatarRenderState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public class AvatarRendererMixin {

    /**
     * Display context used to resolve the sulfur block model shown in place of the player
     * while in volatile dough form.
     */
    @Unique
    private static final BlockDisplayContext compoundvmod$DOUGH_BLOCK_CONTEXT = BlockDisplayContext.create();

    /**
     * Null until the constructor hook runs; extraction checks it before resolving the dough block
     * and otherwise takes the reset path.
     */
    @Unique
    private BlockModelResolver compoundvmod$blockModelResolver;

    /**
     * Runs at the end of the constructor so the resolver is captured once from the provider
     * context; the slim flag is only there to match the constructor signature.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void compoundvmod$rememberBlockModelResolver(EntityRendererProvider.Context context, boolean slim, CallbackInfo ci) {
        compoundvmod$blockModelResolver = context.getBlockModelResolver();
    }

    /**
     * Injected at TAIL so every transform here composes on top of vanilla's rotations; require = 0
     * lets the mixin load even if the target is not matched. The breathing scale applies on its
     * own, ceiling crawl returns early, and after that at most one of neon frame, video surge or
     * Homelander pose/cruise runs.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = {
        "setupRotations(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V"
}, at = @org.spongepowered.asm.mixin.injection.At("TAIL"), require = 0)
    private void compoundvmod$applyCruiseProne(
            net.minecraft.client.renderer.entity.state.AvatarRenderState state,
            com.mojang.blaze3d.vertex.PoseStack poseStack,
            float bodyRot,
            float scale,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        IAvatarRenderState livingState = (IAvatarRenderState) state;
        if (livingState.compoundvmod$isVolatile() && !livingState.compoundvmod$isVolatileDough()) {
            // Breathing pulse with a period of 2π/0.18, about 35 ticks. At breathe = 1, xz = 1.014
            // and y = 0.98, so the body widens as it shortens. Dough form is skipped because
            // extraction hides the body there.
            float breathe = net.minecraft.util.Mth.sin(state.ageInTicks * 0.18f);
            float xz = 1.0f + breathe * 0.014f;
            float y = 1.0f - breathe * 0.02f;
            poseStack.scale(xz, y, xz);
        }
        if (livingState.compoundvmod$isWeaverCeilingCrawl()) {
            // A 180° turn about Z puts the body upside down. Because Y is flipped, the -1.45 shift
            // lifts the inverted body 1.45 up in the frame before the flip. The return skips the
            // neon, surge and cruise poses.
            poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
            poseStack.translate(0.0F, -1.45F, 0.0F);
            return;
        }
        net.lorvaren.compoundvmod.client.neon.NeonAnimFrame neonFrame = livingState.compoundvmod$getNeonFrame();
        if (neonFrame != null) {
            // Orient the body along the surface normal (body up -> normal) under a yaw that
            // preserves facing.
            net.minecraft.world.phys.Vec3 n = neonFrame.normal;
            // Yaw in radians from the body rotation, for example bodyRot = 90 gives (180 − 90)° =
            // π/2; conjugating by this quaternion moves world-space vectors and rotations into the
            // yaw-rotated frame.
            float yaw = (180f - bodyRot) * Mth.PI / 180f;
            Quaternionf yawQ = new Quaternionf().rotationY(yaw);
            Quaternionf groundToWall =
                    new Quaternionf().rotationTo(0f, 1f, 0f, (float) n.x, (float) n.y, (float) n.z);
            // Wall weight: a floor (n.y = 1) gives 0, a wall (n.y = 0) gives 1, and a ceiling (n.y
            // = −1) gives 2, which is clamped to 1. On flat ground there is no hang offset.
            float w = (float) Math.clamp(1.0 - n.y, 0.0, 1.0);
            // Hang the body off the wall: shift it back along -normal and up, in the yaw frame,
            // scaled by the wall weight (1 - n.y).
            Vector3f hangOff = new Vector3f((float) -n.x * 0.28F * w, 0.4F * w, (float) -n.z * 0.28F * w)
                    .rotate(new Quaternionf(yawQ).conjugate());
            // Example wall with n = (1,0,0): the world offset is (−0.28, 0.4, 0) before it is
            // rotated into the yaw frame. The translate comes before the surface rotation, so the
            // tilt does not turn the offset.
            poseStack.translate(hangOff.x, hangOff.y, hangOff.z);
            // JOML's conjugate and mul change the receiver, so yawQ is copied first and stays
            // intact. The product is yaw⁻¹ · groundToWall · yaw, which applies the world-space
            // tilt after the yaw the stack already carries.
            Quaternionf applied = new Quaternionf(yawQ).conjugate().mul(groundToWall).mul(yawQ);
            poseStack.mulPose(applied);
            // Lean into motion about the body's local X and roll about its local Z, layered on
            // the surface rotation.
            poseStack.mulPose(Axis.XP.rotation(-neonFrame.lean));
            // Lean and roll are in radians, not degrees, and both are negated. Roll comes after
            // lean, so it turns about the already-leaned Z axis.
            poseStack.mulPose(Axis.ZP.rotation(-neonFrame.roll));
            // Stretch/squash along the body axis (scale before the bob translate so it squashes
            // the body, not the bob offset).
            poseStack.scale(1.0F, neonFrame.stretch, 1.0F);
            poseStack.translate(0.0F, neonFrame.bob, 0.0F);
        } else if (livingState.compoundvmod$isVideoSurging()) {
            // Conduit video surge: bank with the traversal bank.
            poseStack.mulPose(Axis.ZP.rotation(livingState.compoundvmod$getTraversalBank() * 0.45F));
            // Wall surges skip the prone lean.
            if (!livingState.compoundvmod$isVideoSurgeWall()) {
                // Prone lean that partly follows the clamped camera pitch, with a gentle bob.
                float clampedPitch = net.minecraft.util.Mth.clamp(state.xRot, -40F, 58F);
                // Pitch is clamped to −40..58 and then 72% of it is followed. For example xRot =
                // 30 gives follow = 21.6, and with no hover the tilt is −111.6°. At the clamp
                // limits follow ranges from −28.8 to 41.76.
                float follow = clampedPitch * 0.72F;
                // Hover swings ±1.25° with a period of 2π/0.1, about 63 ticks.
                float hover = net.minecraft.util.Mth.sin(state.ageInTicks * 0.1F) * 1.25F;
                poseStack.mulPose(Axis.XP.rotationDegrees(-90F - follow + hover));
                // Applied after the tilt, so this offset is in the prone frame and recentres the
                // lying body.
                poseStack.translate(0, -1F, 0.3F);
            }
        } else {
            // Read from render-state data that extraction sets only for Player entities; null when
            // there is no sample, so the cruise branch can still run.
            net.lorvaren.compoundvmod.client.homelander.HomelanderPose.Sample homelanderPose =
                    state.getData(net.lorvaren.compoundvmod.client.homelander.HomelanderPose.KEY);
            if (homelanderPose != null) {
                // A sampled Homelander pose takes precedence over the plain cruise tilt.
                net.lorvaren.compoundvmod.client.homelander.HomelanderPose.applyBody(poseStack, homelanderPose, state.xRot);
            } else if (livingState.compoundvmod$isHomelanderCruising()) {
                // Cruise flight: tilt the whole body prone by the camera's pitch, with a slight bob.
                float hover = net.minecraft.util.Mth.sin(state.ageInTicks * 0.09F) * 1.5F;
                // Unlike the surge pose, pitch is followed in full and unclamped: xRot = 0 lies
                // flat at −90°, and looking straight down (90) reaches −180°. The hover is ±1.5°
                // with a period of about 70 ticks.
                poseStack.mulPose(Axis.XP.rotationDegrees(-90F - state.xRot + hover));
                poseStack.translate(0, -1F, 0.3F);
            }
        }
    }

    /**
     * Runs after vanilla has filled the state, so the invisibility, equipment and arm-pose values
     * written below override vanilla's.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void compoundvmod$extractInkForm(Avatar entity, AvatarRenderState state, float partialTick, CallbackInfo ci) {

        // Sampled once per extraction and also checked by the texture hook; when true, no power
        // state is read at all.
        boolean uranium = UraniumFieldClientState.suppressesPowerRendering();
        // Decides which source each power reads: the local player's own client state, or remote
        // state for others. It is false whenever there is no client player.
        boolean localPlayer = Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.getUUID().equals(entity.getUUID());
        // Resets every mod field and data key before returning, so the rotation and texture hooks
        // see no active power for this entity.
        if (uranium) {
            IAvatarRenderState lockedState = (IAvatarRenderState) state;
            lockedState.compoundvmod$setNeonFrame(null);
            lockedState.compoundvmod$setVolatile(false);
            lockedState.compoundvmod$setVolatileDough(false);
            lockedState.compoundvmod$setVolatileDoughRoll(0.0F);
            lockedState.compoundvmod$setVolatileDoughRollYaw(0.0F);
            lockedState.compoundvmod$setVolatileDoughGrowth(0.0F);
            lockedState.compoundvmod$setVolatileDoughSquashTicks(0);
            // The dough block holder is mutable and owned by the state; clearing it leaves no
            // sulfur model to draw.
            lockedState.compoundvmod$getVolatileDoughBlock().clear();
            lockedState.compoundvmod$setInkForm(false);
            lockedState.compoundvmod$setBoneForm(false);
            lockedState.compoundvmod$setStarlightFlightState(0);
            lockedState.compoundvmod$setStarlightFlightSpeed(0.0F);
            lockedState.compoundvmod$setStarlightOvercharged(false);
            lockedState.compoundvmod$setHomelanderGrabbing(false);
            lockedState.compoundvmod$setHomelanderChargingThrow(false);
            lockedState.compoundvmod$setHomelanderThrowChargeTicks(0);
            lockedState.compoundvmod$setHomelanderCruising(false);
            lockedState.compoundvmod$setHomelanderHeadCrushing(false);
            lockedState.compoundvmod$setHomelanderHeadCrushTicks(0);
            lockedState.compoundvmod$setHeatVisionFiring(false);
            lockedState.compoundvmod$setTelekinesisFinisher(false);
            lockedState.compoundvmod$setTelekinesisFinisherTicks(0);
            lockedState.compoundvmod$setTelekinesisFinisherMode(0);
            lockedState.compoundvmod$setConduitAiming(false);
            lockedState.compoundvmod$setWeaverClimbing(false);
            lockedState.compoundvmod$setWeaverCeilingCrawl(false);
            lockedState.compoundvmod$setVideoSurging(false);
            lockedState.compoundvmod$setVideoSurgeWall(false);
            lockedState.compoundvmod$setVideoMeleeKind(0);
            lockedState.compoundvmod$setVideoMeleeTicks(0);
            lockedState.compoundvmod$setVideoMeleeLeftHand(false);
            lockedState.compoundvmod$setVideoDrainTicks(0);
            lockedState.compoundvmod$setVideoDrainTotalTicks(0);
            // Pose and ignition data live in the render state data, so clear them too while
            // power rendering is suppressed.
            state.setData(net.lorvaren.compoundvmod.client.aim.AimPose.KEY, null);
            state.setData(net.lorvaren.compoundvmod.client.homelander.HomelanderPose.KEY, null);
            state.setData(net.lorvaren.compoundvmod.client.neon.NeonIgnition.KEY, null);
            return;
        }

        IAvatarRenderState compoundState = (IAvatarRenderState) state;
        // Same split as the other powers: the local player's swarm flag comes from client state,
        // and other players come from the synced pose state by entity id.
        boolean sanguineSwarm = localPlayer
                ? net.lorvaren.compoundvmod.client.bloodpath.BloodPathClientState.sanguineSwarmActive()
                : net.lorvaren.compoundvmod.client.bloodpath.BloodPathPoseClientState.swarm(entity.getId());
        // A swarm or a video-surge body replacement hides the avatar and every visible item. Arrow
        // and stinger counts are zeroed so nothing stuck in the body is drawn without it.
        if (sanguineSwarm || net.lorvaren.compoundvmod.client.ConduitVideoSurgeRenderer.replacesBody(entity.getId())) {
            state.isInvisible = true;
            state.isInvisibleToPlayer = true;
            state.headEquipment = ItemStack.EMPTY;
            state.chestEquipment = ItemStack.EMPTY;
            state.legsEquipment = ItemStack.EMPTY;
            state.feetEquipment = ItemStack.EMPTY;
            state.rightHandItemStack = ItemStack.EMPTY;
            state.leftHandItemStack = ItemStack.EMPTY;
            state.rightHandItemState.clear();
            state.leftHandItemState.clear();
            state.heldOnHead.clear();
            state.isUsingItem = false;
            state.arrowCount = 0;
            state.stingerCount = 0;
        }
        // Taken from the effect on every player, local or not; the breathing scale and the
        // volatile texture depend on it.
        compoundState.compoundvmod$setVolatile(entity.hasEffect(ModEffects.VOLATILE));
        // Dough form: the local player reads its own client state, everyone else the synced
        // pose state.
        boolean doughForm = localPlayer
                ? net.lorvaren.compoundvmod.client.VolatileClientState.doughForm()
                : net.lorvaren.compoundvmod.client.VolatilePoseClientState.active(entity.getId());
        compoundState.compoundvmod$setVolatileDough(doughForm);
        // Growth and squash ticks are read only in dough form and are otherwise zero, so stale
        // values from a source are never copied in.
        compoundState.compoundvmod$setVolatileDoughGrowth(doughForm
                ? (localPlayer
                        ? net.lorvaren.compoundvmod.client.VolatileClientState.doughGrowth()
                        : net.lorvaren.compoundvmod.client.VolatilePoseClientState.growth(entity.getId()))
                : 0.0F);
        compoundState.compoundvmod$setVolatileDoughSquashTicks(doughForm
                ? (localPlayer
                        ? net.lorvaren.compoundvmod.client.VolatileClientState.doughSquashTicks()
                        : net.lorvaren.compoundvmod.client.VolatilePoseClientState.squashTicks(entity.getId()))
                : 0);
        // Without a captured resolver, the else branch runs and clears the roll and block even
        // when doughForm is true.
        if (doughForm && compoundvmod$blockModelResolver != null) {
            net.lorvaren.compoundvmod.client.VolatilePoseClientState.RollFrame roll =
                    net.lorvaren.compoundvmod.client.VolatilePoseClientState.sampleRoll(entity.getId(), entity.getX(), entity.getZ());
            // The roll is sampled from the entity's x/z position and stored as an angle plus the
            // yaw it rolls along.
            compoundState.compoundvmod$setVolatileDoughRoll(roll.angle());
            compoundState.compoundvmod$setVolatileDoughRollYaw(roll.yaw());
            // Fills the state's dough block holder with the sulfur default block state's model,
            // using the shared display context.
            compoundvmod$blockModelResolver.update(
                    compoundState.compoundvmod$getVolatileDoughBlock(), Blocks.SULFUR.defaultBlockState(), compoundvmod$DOUGH_BLOCK_CONTEXT);
            // The dough is one sulfur block, not a humanoid: hide the body, equipment and held
            // items, and keep the pose neutral (no swim leftovers).
            state.isInvisible = true;
            state.isInvisibleToPlayer = true;
            state.swimAmount = 0.0F;
            state.isVisuallySwimming = false;
            state.headEquipment = ItemStack.EMPTY;
            state.chestEquipment = ItemStack.EMPTY;
            state.legsEquipment = ItemStack.EMPTY;
            state.feetEquipment = ItemStack.EMPTY;
            state.rightHandItemStack = ItemStack.EMPTY;
            state.leftHandItemStack = ItemStack.EMPTY;
            state.rightHandItemState.clear();
            state.leftHandItemState.clear();
            state.heldOnHead.clear();
        } else {
            // Not in dough form (or no block model available): reset the roll and dough state.
            net.lorvaren.compoundvmod.client.VolatilePoseClientState.clearRoll(entity.getId());
            compoundState.compoundvmod$setVolatileDoughRoll(0.0F);
            compoundState.compoundvmod$setVolatileDoughRollYaw(0.0F);
            compoundState.compoundvmod$setVolatileDoughGrowth(0.0F);
            compoundState.compoundvmod$setVolatileDoughSquashTicks(0);
            compoundState.compoundvmod$getVolatileDoughBlock().clear();
        }
        ((IAvatarRenderState) state).compoundvmod$setInkForm(InkClientState.isInkForm(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setBoneForm(BoneFormClientState.isBoneForm(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setStarlightFlightState(StarlightFlightClientState.stateId(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setStarlightFlightSpeed(StarlightFlightClientState.speedAmount(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setStarlightOvercharged(StarlightFlightClientState.overcharged(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setHomelanderGrabbing(localPlayer
                ? HomelanderClientState.grabbing() || HomelanderClientState.reaching()
                : HomelanderClientState.remoteGrabbing(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setHomelanderChargingThrow(localPlayer
                ? HomelanderClientState.chargingThrow()
                : HomelanderClientState.remoteChargingThrow(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setHomelanderThrowChargeTicks(localPlayer
                ? HomelanderClientState.chargeTicks()
                : HomelanderClientState.remoteChargeTicks(entity.getUUID()));
        // Cruise pose source: the local player's own flag, or the remote flag by UUID for others.
        boolean homelanderFlight = localPlayer
                ? HomelanderClientState.cruising()
                : HomelanderClientState.remoteCruising(entity.getUUID());
        // Stormfront lightspeed reuses the cruise pose; remote players are judged by their speed.
        boolean lightspeedFlight = entity.hasEffect(ModEffects.STORMFRONT)
                && (localPlayer
                        ? net.lorvaren.compoundvmod.client.StormfrontClientState.lightspeed()
                        : entity.getDeltaMovement().lengthSqr() > 4.0D);
        ((IAvatarRenderState) state).compoundvmod$setHomelanderCruising(homelanderFlight || lightspeedFlight);
        ((IAvatarRenderState) state).compoundvmod$setHomelanderHeadCrushing(localPlayer
                ? HomelanderClientState.headCrushing()
                : HomelanderClientState.remoteHeadCrushing(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setHomelanderHeadCrushTicks(localPlayer
                ? HomelanderClientState.headCrushTicks()
                : HomelanderClientState.remoteHeadCrushTicks(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setHeatVisionFiring(
                net.lorvaren.compoundvmod.client.beam.BeamClientState.emitting(
                        entity.getId(), net.lorvaren.compoundvmod.combat.beam.BeamKind.HEAT_VISION));
        ((IAvatarRenderState) state).compoundvmod$setTelekinesisFinisher(
                net.lorvaren.compoundvmod.client.TelekinesisFinisherClientState.active(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setTelekinesisFinisherTicks(
                net.lorvaren.compoundvmod.client.TelekinesisFinisherClientState.ticks(entity.getUUID()));
        ((IAvatarRenderState) state).compoundvmod$setTelekinesisFinisherMode(
                net.lorvaren.compoundvmod.client.TelekinesisFinisherClientState.mode(entity.getUUID()));
        // Conduit grip pose.
        ((IAvatarRenderState) state).compoundvmod$setConduitAiming(
                net.lorvaren.compoundvmod.client.ConduitAimClientState.handPoseActive(entity.getUUID(), localPlayer));
        // Two-handed aim pose, sampled for every player.
        state.setData(net.lorvaren.compoundvmod.client.aim.AimPose.KEY,
                entity instanceof Player player ? net.lorvaren.compoundvmod.client.aim.AimPose.sample(player, state.bodyRot, partialTick) : null);
        // Homelander combat pose sample.
        state.setData(net.lorvaren.compoundvmod.client.homelander.HomelanderPose.KEY,
                entity instanceof Player player ? net.lorvaren.compoundvmod.client.homelander.HomelanderPose.sample(player, partialTick) : null);
        // The neon frame is built from the entity, partial tick, body rotation and traversal bank;
        // a null frame makes the rotation hook fall through to the surge or cruise branches.
        compoundState.compoundvmod$setNeonFrame(net.lorvaren.compoundvmod.client.neon.NeonClientState.frame(
                entity, partialTick, state.bodyRot,
                net.lorvaren.compoundvmod.client.TraversalClient.bank(entity.getId())));
        // Ignition progress: past halfway the equipment and cape are hidden; once complete the
        // body is hidden as well.
        Float igni = net.lorvaren.compoundvmod.client.neon.NeonIgnition.sample(entity.getId(), partialTick);
        state.setData(net.lorvaren.compoundvmod.client.neon.NeonIgnition.KEY, igni);
        // igni is null when there is no ignition. Above 0.5 armor and the cape are hidden.
        if (igni != null && igni > 0.5f) {
            state.headEquipment = ItemStack.EMPTY;
            state.chestEquipment = ItemStack.EMPTY;
            state.legsEquipment = ItemStack.EMPTY;
            state.feetEquipment = ItemStack.EMPTY;
            state.showCape = false;
        }
        // Values from 0.999 up count as complete ignition and hide the body from the player.
        if (igni != null && igni >= 0.999f) {
            state.isInvisibleToPlayer = true;
        }
        // With no traversal state, mode, branch and bank all default to zero.
        net.lorvaren.compoundvmod.network.TraversalStatePayload trav = net.lorvaren.compoundvmod.client.TraversalClient.state(entity.getId());
        ((IAvatarRenderState) state).compoundvmod$setTraversal(trav == null ? 0 : trav.mode(), trav == null ? 0 : trav.branch(),
                trav == null ? 0f : trav.bank());
        // Conduit video surge: the local player reads its client state, others the remote state.
        boolean vsurge = localPlayer
                ? net.lorvaren.compoundvmod.client.ConduitVideoClientState.surging()
                : net.lorvaren.compoundvmod.client.ConduitVideoClientState.remoteSurging(entity.getId());
        // The wall flag is only read while surging, so it is never true without a surge; the
        // rotation hook uses it to skip the prone lean.
        boolean vwall = vsurge && (localPlayer
                ? net.lorvaren.compoundvmod.client.ConduitVideoClientState.surgeWall()
                : net.lorvaren.compoundvmod.client.ConduitVideoClientState.remoteSurgeWall(entity.getId()));
        ((IAvatarRenderState) state).compoundvmod$setVideoSurging(vsurge);
        ((IAvatarRenderState) state).compoundvmod$setVideoSurgeWall(vwall);
        ((IAvatarRenderState) state).compoundvmod$setVideoMeleeKind(
                net.lorvaren.compoundvmod.client.ConduitVideoClientState.meleeKind(entity.getId()));
        ((IAvatarRenderState) state).compoundvmod$setVideoMeleeTicks(
                net.lorvaren.compoundvmod.client.ConduitVideoClientState.meleeTicks(entity.getId()));
        ((IAvatarRenderState) state).compoundvmod$setVideoMeleeLeftHand(
                net.lorvaren.compoundvmod.client.ConduitVideoClientState.meleeLeftHand(entity.getId()));
        ((IAvatarRenderState) state).compoundvmod$setVideoDrainTicks(
                net.lorvaren.compoundvmod.client.ConduitVideoClientState.drainTicks(entity.getId()));
        ((IAvatarRenderState) state).compoundvmod$setVideoDrainTotalTicks(
                net.lorvaren.compoundvmod.client.ConduitVideoClientState.drainTotalTicks(entity.getId()));
        // Sidearm out: clear the held items and raise the arm(s) in the ITEM pose; kind 2 raises
        // both arms, otherwise only the main arm.
        int vsidearm = localPlayer
                ? net.lorvaren.compoundvmod.client.ConduitVideoClientState.sidearmKind()
                : net.lorvaren.compoundvmod.client.ConduitVideoClientState.remoteSidearmKind(entity.getId());
        // Kind 2 sets both arms to ITEM. Any other nonzero kind raises only the main arm and
        // empties the other, for example kind 1 with a left main arm gives left ITEM and right
        // EMPTY.
        if (vsidearm != 0) {
            state.rightHandItemStack = ItemStack.EMPTY;
            state.leftHandItemStack = ItemStack.EMPTY;
            state.rightHandItemState.clear();
            state.leftHandItemState.clear();
            state.isUsingItem = false;
            if (vsidearm == 2) {
                state.rightArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.ITEM;
                state.leftArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.ITEM;
            } else if (state.mainArm == net.minecraft.world.entity.HumanoidArm.RIGHT) {
                state.rightArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.ITEM;
                state.leftArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
            } else {
                state.leftArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.ITEM;
                state.rightArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
            }
        }
        // Weaver climbing: the local player combines the server-reported state with local
        // checks (sneaking against a wall, or under a sturdy ceiling); other players use the
        // synced pose state.
        boolean weaverWallClimb;
        boolean weaverCeiling;
        // Only the local player checks its surroundings; others depend entirely on synced pose
        // state.
        if (localPlayer) {
            boolean powered = entity.hasEffect(net.lorvaren.compoundvmod.effect.ModEffects.WEAVER);
            // Probes the block just 0.05 above the top of the bounding box, the ceiling a crawler
            // would cling to.
            net.minecraft.core.BlockPos overhead = net.minecraft.core.BlockPos.containing(
                    entity.getX(), entity.getBoundingBox().maxY + 0.05D, entity.getZ());
            // Wall climb needs the Weaver effect and either the active climbing state or sneaking
            // into a horizontal collision. Water, rain and fire all cancel it.
            weaverWallClimb = powered
                    && ((net.lorvaren.compoundvmod.client.WeaverClientState.active()
                                    && net.lorvaren.compoundvmod.client.WeaverClientState.climbing())
                            || (entity.horizontalCollision && entity.isShiftKeyDown()))
                    && !entity.isInWaterOrRain()
                    && !entity.isOnFire();
            // Since && binds tighter than ||, this reads (active and ceilingCrawling) or sneaking.
            // isLoaded is checked before getBlockState so an unloaded position is never read, and
            // the block above must have a sturdy downward face.
            weaverCeiling = powered
                    && (net.lorvaren.compoundvmod.client.WeaverClientState.active()
                                    && net.lorvaren.compoundvmod.client.WeaverClientState.ceilingCrawling()
                            || entity.isShiftKeyDown())
                    && !entity.isInWaterOrRain()
                    && !entity.isOnFire()
                    && entity.level().isLoaded(overhead)
                    && entity.level().getBlockState(overhead).isFaceSturdy(
                            entity.level(), overhead, net.minecraft.core.Direction.DOWN);
        } else {
            weaverWallClimb = net.lorvaren.compoundvmod.client.WeaverPoseClientState.climbing(entity.getId());
            weaverCeiling = net.lorvaren.compoundvmod.client.WeaverPoseClientState.ceilingCrawling(entity.getId());
        }
        ((IAvatarRenderState) state).compoundvmod$setWeaverClimbing(weaverWallClimb || weaverCeiling);
        ((IAvatarRenderState) state).compoundvmod$setWeaverCeilingCrawl(weaverCeiling);

        // Invisible conduits also hide their equipment and held items.
        if (entity.isInvisible() && entity.hasEffect(ModEffects.CONDUIT)) {
            // Only invisible entities with the conduit effect take this path; their armor, held
            // items and head item are dropped from the state.
            state.headEquipment = ItemStack.EMPTY;
            state.chestEquipment = ItemStack.EMPTY;
            state.legsEquipment = ItemStack.EMPTY;
            state.feetEquipment = ItemStack.EMPTY;
            state.rightHandItemStack = ItemStack.EMPTY;
            state.leftHandItemStack = ItemStack.EMPTY;
            state.rightHandItemState.clear();
            state.leftHandItemState.clear();
            state.heldOnHead.clear();
        }
    }

    /**
     * Runs at HEAD and is cancellable, so setting a return value replaces vanilla's texture.
     * Priority is volatile, then bone form, then ink form, and with none set the vanilla skin is
     * kept.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = {
        "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)Lnet/minecraft/resources/Identifier;"
}, at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void compoundvmod$getInkTexture(net.minecraft.client.renderer.entity.state.AvatarRenderState state, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.resources.Identifier> cir) {
        // Matches the extraction reset: while suppressed, the mod flags are false anyway, and
        // returning early keeps the vanilla skin.
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            return;
        }
        if (((net.lorvaren.compoundvmod.mixin_util.client.IAvatarRenderState) state).compoundvmod$isVolatile()) {
            // Volatile body texture changes with the entity's age.
            cir.setReturnValue(net.lorvaren.compoundvmod.util.VolatileConstants.bodyTexture(state.ageInTicks));
        } else if (((net.lorvaren.compoundvmod.mixin_util.client.IAvatarRenderState) state).compoundvmod$isBoneForm()) {
            // Bone form applies only when volatile is off, since the earlier branch wins.
            cir.setReturnValue(net.lorvaren.compoundvmod.util.BoneConstants.BONE_FORM_TEXTURE);
        } else if (((net.lorvaren.compoundvmod.mixin_util.client.IAvatarRenderState) state).compoundvmod$isInkForm()) {
            // Ink form has the lowest priority of the three skin swaps.
            cir.setReturnValue(net.lorvaren.compoundvmod.util.InkConstants.INK_SKIN_TEXTURE);
        }
    }
}
