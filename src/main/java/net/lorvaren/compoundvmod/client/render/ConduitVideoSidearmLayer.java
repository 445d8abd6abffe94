/*
 * Draws a glowing sidearm on a player's hands. Kind 1 is a single longsword in the main hand, and
 * any other non-zero kind is talons on both hands. Kind, karma and melee state come from
 * ConduitVideoClientState; the local player uses the local getters plus a fade-in/fade-out
 * formation. Each hand's pose becomes a world-space Frame, and the shapes are built from offsets
 * along that frame's axes. All primitives go into a fresh DeferredRenderBuffer through an identity
 * pose, and that buffer is submitted to the collector at the end.
 */
package net.lorvaren.compoundvmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvaren.compoundvmod.client.ConduitClientState;
import net.lorvaren.compoundvmod.client.ConduitVideoClientState;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.client.video.VideoEventPixels;
import net.lorvaren.compoundvmod.client.video.VideoPixels;
import net.lorvaren.compoundvmod.client.video.VideoTones;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ConduitVideoSidearmLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
	private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");
	/**
	 * These are hand-local axes that frame() turns into world directions. ALONG is a unit vector
	 * mostly along -Z, tilted up by roughly 10 degrees.
	 */
	private static final Vector3f ALONG = new Vector3f(0.0F, 0.174F, -0.985F);
	private static final Vector3f FLAT = new Vector3f(1.0F, 0.0F, 0.0F);
	private static final Vector3f ARM = new Vector3f(0.0F, -1.0F, 0.0F);
	/**
	 * This is an identity pose, so VideoPixels receives Frame coordinates exactly as computed.
	 */
	private static final PoseStack.Pose WORLD = new PoseStack().last();

	public ConduitVideoSidearmLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
		super(parent);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state,
			float lerpedRot, float xRot) {
		if (state.isInvisible || state.isSpectator || UraniumFieldClientState.suppressesPowerRendering())
			return;
		Minecraft client = Minecraft.getInstance();
		if (client.level == null)
			return;
		boolean local = client.player != null && state.id == client.player.getId();
		// Zero means no sidearm, and drawing stops there.
		int kind = local
				? ConduitVideoClientState.sidearmKind()
				: ConduitVideoClientState.remoteSidearmKind(state.id);
		if (kind == 0)
			return;
		// Local karma is converted with karmaIntensity. The remote value is read already as an
		// intensity.
		int karma = local
				? karmaIntensity(ConduitClientState.karma())
				: ConduitVideoClientState.remoteKarmaIntensity(state.id);
		int activeSwing = ConduitVideoClientState.meleeKind(state.id);
		int swingTicks = ConduitVideoClientState.meleeTicks(state.id);
		// The swing only counts while the active melee matches the displayed kind and ticks
		// remain.
		boolean strikes = activeSwing == kind && swingTicks > 0;
		float swing = strikes ? meleeEnergy(kind, swingTicks) : 0.0F;
		// Remote players always use a formation of 1. For the local player, an edge of 0.5 gives a
		// formation of 0.5.
		float formation = 1.0F - (local ? localFormationEdge() : 0.0F);
		boolean karmaDomain = kind == 1;
		// Longswords use tone domain 0 and talons use domain 1. Karma is scaled by formation, so
		// karma 800 at formation 0.5 gives tones for 400.
		VideoTones tones = VideoEventPixels.tones(karmaDomain ? 0 : 1, Math.round(karma * formation));
		Vec3 camera = client.gameRenderer.mainCamera().position();
		// The camera is passed to VideoPixels before the canvas is built or anything is drawn.
		VideoPixels.view(client.gameRenderer.mainCamera());
		DeferredRenderBuffer deferred = new DeferredRenderBuffer("video_sidearm");
		// Both buffers take their light from one block above the player's feet.
		Vec3 lightAnchor = new Vec3(state.x, state.y + 1.0, state.z);
		VideoPixels.Canvas canvas = new VideoPixels.Canvas(
				deferred.getBuffer(PowerVfxLightPass.blended(lightAnchor), WHITE, 206),
				deferred.getBuffer(PowerVfxLightPass.light(lightAnchor), WHITE, 234), WORLD);
		if (karmaDomain) {
			// A null main arm falls back to the right hand.
			HumanoidArm side = state.mainArm == null ? HumanoidArm.RIGHT : state.mainArm;
			Frame hand = frame(poseStack, state, side, camera);
			longsword(canvas, tones, hand, state.ageInTicks, swing, formation, state.id);
		} else {
			boolean left = ConduitVideoClientState.meleeLeftHand(state.id);
			for (HumanoidArm side : new HumanoidArm[]{HumanoidArm.RIGHT, HumanoidArm.LEFT}) {
				// This parses as (side == LEFT) == left, so only the hand matching meleeLeftHand
				// receives the swing.
				boolean fires = strikes && side == HumanoidArm.LEFT == left;
				Frame hand = frame(poseStack, state, side, camera);
				// The ordinal is folded into the seed so the two hands get different hashed
				// patterns.
				talons(canvas, tones, hand, state.ageInTicks, fires ? swing : 0.0F, formation,
						state.id * 31 + side.ordinal());
			}
		}
		// Submission happens only after every primitive is in the buffer.
		deferred.submit(collector);
	}

	/**
	 * grip is a world position, and the other three fields are unit directions. at() moves
	 * forward, outward and lift in blocks along them.
	 */
	private record Frame(Vec3 grip, Vec3 along, Vec3 flat, Vec3 arm) {
		Vec3 at(double forward, double outward, double lift) {
			return grip.add(along.scale(forward)).add(flat.scale(outward)).add(arm.scale(lift));
		}
	}

	/**
	 * The push and pop leave poseStack unchanged. transformDirection ignores translation, and
	 * normalize removes any scale from the hand matrix.
	 */
	private Frame frame(PoseStack poseStack, AvatarRenderState state, HumanoidArm side, Vec3 camera) {
		poseStack.pushPose();
		((PlayerModel) getParentModel()).translateToHand(state, side, poseStack);
		Matrix4f hand = poseStack.last().pose();
		float sideways = side == HumanoidArm.LEFT ? 0.0625F : -0.0625F;
		Vector3f grip = hand.transformPosition(sideways, 0.56F, -0.1F, new Vector3f());
		Vector3f along = hand.transformDirection(ALONG, new Vector3f()).normalize();
		Vector3f flat = hand.transformDirection(FLAT, new Vector3f()).normalize();
		Vector3f arm = hand.transformDirection(ARM, new Vector3f()).normalize();
		poseStack.popPose();
		return new Frame(camera.add(grip.x, grip.y, grip.z), new Vec3(along.x, along.y, along.z),
				new Vec3(flat.x, flat.y, flat.z), new Vec3(arm.x, arm.y, arm.z));
	}

	private static void longsword(VideoPixels.Canvas canvas, VideoTones tones, Frame hand, float age, float swing,
			float formation, int seed) {
		if (formation <= 0.02F)
			return;
		// The length is 1.45 at swing 0 and 1.57 at swing 1, both scaled by formation. The blade
		// starts 0.08 ahead of the grip and the pommel sits 0.18 behind it.
		double length = (1.45 + 0.12 * swing) * formation;
		Vec3 guard = hand.at(0.08, 0.0, 0.0);
		Vec3 tip = hand.at(0.08 + length, 0.0, 0.0);
		// Charge oscillates between 0.6 and 1.0, plus 0.4 per unit of swing. It drives the blade
		// brightness and the halo alpha.
		float charge = 0.8F + 0.2F * (float) Math.sin(age * 0.3F) + 0.4F * swing;
		Vec3 pommel = hand.at(-0.18, 0.0, 0.0);
		VideoPixels.pixel(canvas.blocks(), canvas.pose(), pommel.x, pommel.y, pommel.z, 0.04F,
				tones.deep(), 220);
		VideoPixels.line(canvas.light(), canvas.pose(), pommel, guard, 0.02, tones.bright(), 200);
		VideoPixels.glow(canvas.light(), canvas.pose(), pommel.x, pommel.y, pommel.z, 0.018F, tones, 230);
		VideoPixels.taper(canvas.light(), canvas.pose(), hand.at(0.08, 0.0, -0.17), hand.at(0.08, 0.0, 0.17),
				0.03, 0.03, tones.bright(), tones.glow(), tones.core(), 0.95F);
		VideoPixels.taper(canvas.light(), canvas.pose(), guard, tip, 0.075, 0.006,
				tones.bright(), tones.glow(), tones.core(), charge);
		// The cadence steps every 2 ticks, so every hashed choice below rerolls at that rate.
		int cadence = Mth.floor(age / 2.0F);
		if (VideoPixels.hash(seed * 7 + cadence) > 0.75F) {
			// The flare covers 0.18 of the blade from start, capped at the tip by Math.min, and is
			// shifted sideways by sweep.
			double start = 0.2 + 0.5 * VideoPixels.hash(seed * 11 + cadence);
			double sweep = (VideoPixels.hash(seed * 13 + cadence) - 0.5) * 0.12;
			VideoPixels.taper(canvas.light(), canvas.pose(),
					guard.lerp(tip, start).add(hand.flat().scale(sweep)),
					guard.lerp(tip, Math.min(1.0, start + 0.18)).add(hand.flat().scale(sweep)),
					0.05, 0.04, tones.bright(), tones.glow(), tones.core(), 0.6F);
		}
		// Even indices draw glows on the light buffer and odd indices draw pixels on the blocks
		// buffer. The side offset is 0.11 at the guard and narrows to 0.06 at the tip.
		for (int index = 0; index < 10; index++) {
			double along = VideoPixels.hash(seed * 17 + cadence * 5 + index);
			double side = (VideoPixels.hash(seed * 19 + cadence * 5 + index) < 0.5F ? -1.0 : 1.0)
					* (0.06 + 0.05 * (1.0 - along));
			Vec3 ember = guard.lerp(tip, along).add(hand.flat().scale(side));
			if ((index & 1) == 0) {
				VideoPixels.glow(canvas.light(), canvas.pose(), ember.x, ember.y, ember.z, 0.013F, tones,
						(int) (220.0F * formation));
			} else {
				VideoPixels.pixel(canvas.blocks(), canvas.pose(), ember.x, ember.y, ember.z, 0.025F,
						tones.mid(), (int) (200.0F * formation));
			}
		}
		VideoPixels.glow(canvas.light(), canvas.pose(), tip.x, tip.y, tip.z, 0.016F * (1.0F + swing), tones,
				240);
		VideoPixels.halo(canvas.light(), canvas.pose(), guard.lerp(tip, 0.4), 0.45 + 0.2 * swing,
				tones.bright(), (int) (50.0F * charge));
	}

	private static void talons(VideoPixels.Canvas canvas, VideoTones tones, Frame hand, float age, float swing,
			float formation, int seed) {
		// Anything this close to unformed is not drawn at all.
		if (formation <= 0.02F)
			return;
		int cadence = Mth.floor(age / 2.5F);
		for (int index = 0; index < 9; index++) {
			// along and radial hash without the cadence, so each plate keeps its spot. Only the
			// sideways offset and the glow choice change every 2.5 ticks.
			double along = 0.05 + 0.4 * VideoPixels.hash(seed * 23 + index);
			double side = (VideoPixels.hash(seed * 29 + cadence * 3 + index) - 0.5) * 0.2;
			double radial = (VideoPixels.hash(seed * 31 + index) - 0.5) * 0.12;
			Vec3 plate = hand.at(-0.05 + radial, side, along);
			float size = (0.04F + 0.03F * VideoPixels.hash(seed * 37 + index)) * formation;
			// A hash below 0.25 turns that plate into a small glow. Otherwise it is drawn as a
			// solid pixel alternating between deep and mid tones.
			if (VideoPixels.hash(seed * 41 + cadence * 7 + index) < 0.25F) {
				VideoPixels.glow(canvas.light(), canvas.pose(), plate.x, plate.y, plate.z, size * 0.35F, tones,
						(int) (220.0F * formation));
			} else {
				VideoPixels.pixel(canvas.blocks(), canvas.pose(), plate.x, plate.y, plate.z, size,
						(index & 1) == 0 ? tones.deep() : tones.mid(), (int) (215.0F * formation));
			}
		}
		float heat = 0.8F + 0.2F * (float) Math.sin(age * 0.4F + seed) + 0.5F * swing;
		for (int finger = -1; finger <= 1; finger++) {
			Vec3 knuckle = hand.at(0.02, finger * 0.055, 0.0);
			VideoPixels.glow(canvas.light(), canvas.pose(), knuckle.x, knuckle.y, knuckle.z, 0.014F, tones,
					(int) (230.0F * formation));
			// Reach is 0.5 for the centre finger and 0.42 for the outer ones, plus 0.08 per unit
			// of swing, all scaled by formation. The bend sits at 55% of the reach.
			double reach = (0.5 - Math.abs(finger) * 0.08 + 0.08 * swing) * formation;
			Vec3 bend = hand.at(0.05 + reach * 0.55, finger * 0.06, 0.02);
			Vec3 tip = hand.at(0.05 + reach, finger * 0.07, -0.14 * formation);
			VideoPixels.taper(canvas.light(), canvas.pose(), knuckle, bend, 0.03, 0.022,
					tones.bright(), tones.glow(), tones.core(), heat);
			VideoPixels.taper(canvas.light(), canvas.pose(), bend, tip, 0.022, 0.002,
					tones.bright(), tones.glow(), tones.core(), heat);
		}
		VideoPixels.halo(canvas.light(), canvas.pose(), hand.at(0.2, 0.0, 0.0), 0.3 + 0.15 * swing,
				tones.bright(), (int) (55.0F * heat));
	}

	private static float meleeEnergy(int kind, int ticks) {
		// Ticks count down. progress = (duration − ticks)/duration, and the sine makes a 0→1→0
		// arc. For kind 1 with ticks 6, progress is 0.5, giving sin(π/2) = 1. With ticks 12 the
		// result is 0.
		int duration = kind == 1 ? 12 : 9;
		if (ticks <= 0)
			return 0.0F;
		float progress = Mth.clamp((duration - ticks) / (float) duration, 0.0F, 1.0F);
		return Mth.sin(progress * (float) Math.PI);
	}

	private static float localFormationEdge() {
		int ticks = ConduitVideoClientState.sidearmTicks();
		// Taking the max keeps the elapsed age from going negative when ticks exceed the reported
		// duration.
		int duration = Math.max(ticks, ConduitVideoClientState.sidearmDurationTicks());
		if (ticks <= 0 || duration <= 0)
			return 0.0F;
		int age = Math.max(0, duration - ticks);
		float enter = 1.0F - Mth.clamp(age / 9.0F, 0.0F, 1.0F);
		float expire = 1.0F - Mth.clamp(ticks / 9.0F, 0.0F, 1.0F);
		// The fade-in covers the first 9 ticks and the fade-out the last 9, and the larger fade
		// wins. With duration 100 and ticks 97, age is 3, so enter = 0.667, expire = 0, and the
		// formation is 0.333.
		return Math.max(enter, expire);
	}

	private static int karmaIntensity(int karma) {
		// The sign is dropped and the magnitude is capped at 1500, then mapped to 0–1000. For
		// example, −750 gives 500.
		int magnitude = Math.min(1500, Math.abs(karma));
		return Math.round(magnitude * 1000.0F / 1500.0F);
	}
}
