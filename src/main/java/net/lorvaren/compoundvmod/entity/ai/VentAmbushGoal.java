/*
 * Drives TheThingEntity through a four-phase ambush on its player target: it walks under a hatch
 * near itself, climbs up through it, travels along the space above, then breaks a hatch near the
 * player and drops through it. canUse picks the target and both hatches, start chooses the first
 * phase, and tick calls one phase method per tick. Each phase method moves to the next phase and
 * resets phaseTicks when its arrival test passes. A timeout or the finished drop sets phase to
 * null, canContinueToUse then fails, and stop clears the state and starts a 900-tick cooldown.
 */
package net.lorvaren.compoundvmod.entity.ai;

import java.util.EnumSet;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class VentAmbushGoal extends Goal {
	/**
	 * Phases run in declared order, except that start jumps straight to TRANSIT when the mob is
	 * already under a ceiling; a null phase means the ambush is over.
	 */
	private enum Phase { ENTER, ASCEND, TRANSIT, DROP }

	private static final int HATCH_SEARCH_RADIUS = 7;
	/**
	 * Both distance bounds are compared squared in canUse, so the player must be between 25 and
	 * 900 squared blocks away, that is 5 to 30 blocks.
	 */
	private static final double MIN_TARGET_DISTANCE = 5.0;
	private static final double MAX_TARGET_DISTANCE = 30.0;
	private static final int ENTER_TIMEOUT_TICKS = 160;
	private static final int TRANSIT_TIMEOUT_TICKS = 260;
	private static final int AMBUSH_COOLDOWN_TICKS = 900;
	/**
	 * canUse passes this roll only when nextInt(60) returns 0, which happens on average once in 60
	 * evaluations that reach it.
	 */
	private static final int TRIGGER_CHANCE = 60;

	private final TheThingEntity thing;
	private Phase phase;
	private Player target;
	private BlockPos entryHatch;
	private BlockPos exitHatch;
	private int phaseTicks;
	/**
	 * Compared against thing.tickCount: stop pushes it 900 ticks ahead, while a failed entry
	 * search pushes it only 100 ticks ahead.
	 */
	private int nextAmbushTick;
	/**
	 * Counts down on each ENTER and TRANSIT tick, and a new path is requested when it reaches zero
	 * or below, so resetting it to 0 makes the next tick repath at once.
	 */
	private int repathTicks;

	public VentAmbushGoal(TheThingEntity thing) {
		this.thing = thing;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		if (thing.tickCount < nextAmbushTick || thing.isCarryingPrey() || thing.isLeaping() || thing.isInWater()) {
			return false;
		}
		if (!(thing.getTarget() instanceof Player player) || !player.isAlive()) {
			return false;
		}
		double distSqr = thing.distanceToSqr(player);
		if (distSqr < MIN_TARGET_DISTANCE * MIN_TARGET_DISTANCE
				|| distSqr > MAX_TARGET_DISTANCE * MAX_TARGET_DISTANCE) {
			return false;
		}
		// The cheap random roll runs before the hatch scans, and each scan tests up to 900 cells,
		// so most calls end here.
		if (thing.getRandom().nextInt(TRIGGER_CHANCE) != 0) {
			return false;
		}

		// The exit search uses radius 6 around the player, which covers 13 by 13 columns and 4
		// heights, or 676 cells.
		BlockPos exit = this.findHatchNear(player.blockPosition(), 6);
		if (exit == null) {
			return false;
		}
		// When the mob is already under a ceiling, its own cell stands in as the entry, and start
		// then skips ENTER and ASCEND, so that position is never walked to or broken.
		BlockPos entry = this.insideDuct() ? thing.blockPosition() : this.findHatchNear(thing.blockPosition(), HATCH_SEARCH_RADIUS);
		if (entry == null) {
			// When no entry hatch is near the mob, it retries after 100 ticks instead of waiting
			// out the full cooldown.
			this.nextAmbushTick = thing.tickCount + 100;
			return false;
		}

		this.target = player;
		this.entryHatch = entry;
		this.exitHatch = exit;
		return true;
	}

	@Override
	public void start() {
		// Already inside a duct: skip the approach.
		this.phase = this.insideDuct() ? Phase.TRANSIT : Phase.ENTER;
		this.phaseTicks = 0;
		this.repathTicks = 0;
	}

	@Override
	public boolean canContinueToUse() {
		// abort and tickDrop both clear phase, so this check is where a finished or failed ambush
		// ends and stop runs.
		return this.phase != null && this.target != null && this.target.isAlive()
				&& !thing.isCarryingPrey();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void stop() {
		this.phase = null;
		this.target = null;
		this.entryHatch = null;
		this.exitHatch = null;
		thing.getNavigation().stop();
		this.nextAmbushTick = thing.tickCount + AMBUSH_COOLDOWN_TICKS;
	}

	@Override
	public void tick() {
		if (this.phase == null) {
			return;
		}
		// Incremented before the phase method runs, so each phase sees 1 on its first tick and
		// compares the count with its own timeout.
		this.phaseTicks++;
		switch (this.phase) {
			case ENTER -> this.tickEnter();
			case ASCEND -> this.tickAscend();
			case TRANSIT -> this.tickTransit();
			case DROP -> this.tickDrop();
		}
	}

	private void tickEnter() {
		if (this.phaseTicks > ENTER_TIMEOUT_TICKS) {
			this.abort();
			return;
		}
		// The walk target is four blocks straight below the hatch, but only horizontal distance
		// decides arrival, so the height the mob reaches there does not matter.
		Vec3 below = Vec3.atBottomCenterOf(this.entryHatch.below(4));
		if (--this.repathTicks <= 0) {
			this.repathTicks = 10;
			thing.getNavigation().moveTo(below.x, below.y, below.z, 1.0);
		}
		double horizSqr = horizontalDistSqr(thing.position(), Vec3.atCenterOf(this.entryHatch));
		// Arrival means being within 1.2 blocks horizontally of the hatch centre (1.44 squared),
		// at any height.
		if (horizSqr <= 1.2 * 1.2) {
			thing.getNavigation().stop();
			// Breaks the entry hatch if it is not air, without the scream, so the climb has an
			// open cell to pass through.
			this.burstHatch(this.entryHatch, false);
			this.phase = Phase.ASCEND;
			this.phaseTicks = 0;
		}
	}

	private void tickAscend() {
		if (this.phaseTicks > 60) {
			this.abort();
			return;
		}
		Vec3 center = Vec3.atBottomCenterOf(this.entryHatch);
		// Velocity is set, not added, on every tick: 0.30 up plus a quarter of the horizontal
		// offset to the hatch centre, so being 2.5 blocks off in x gives 0.625 per tick, and this
		// shrinks as the mob centres.
		thing.setDeltaMovement((center.x - thing.getX()) * 0.25, 0.30, (center.z - thing.getZ()) * 0.25);
		// hurtMarked sends the new velocity to clients, and resetFallDistance keeps the forced
		// climb from building up fall damage.
		thing.hurtMarked = true;
		thing.resetFallDistance();
		// Leaves ASCEND once the feet reach 0.9 above the bottom of the hatch block, which is near
		// the floor of the cell above it.
		if (thing.getY() >= this.entryHatch.getY() + 0.9) {
			this.phase = Phase.TRANSIT;
			this.phaseTicks = 0;
			this.repathTicks = 0;
		}
	}

	private void tickTransit() {
		// Outside a ceilinged space this phase neither steers nor ends early; it waits, and only
		// the 260-tick timeout stops it.
		if (this.phaseTicks > TRANSIT_TIMEOUT_TICKS || !this.insideDuct()) {
			if (this.phaseTicks > TRANSIT_TIMEOUT_TICKS) this.abort();
			return;
		}
		// Navigates to the cell just above the exit hatch, which isHatchCell required to be air,
		// with another air cell above it and a non-air block over that.
		Vec3 above = Vec3.atBottomCenterOf(this.exitHatch.above());
		if (--this.repathTicks <= 0) {
			this.repathTicks = 12;
			thing.getNavigation().moveTo(above.x, above.y, above.z, 1.05);
		}
		double horizSqr = horizontalDistSqr(thing.position(), Vec3.atCenterOf(this.exitHatch));
		// Arrival means being within 1.1 blocks horizontally of the exit hatch and within 1.6
		// blocks vertically of that cell's floor.
		if (horizSqr <= 1.1 * 1.1 && Math.abs(thing.getY() - (this.exitHatch.getY() + 1)) <= 1.6) {
			this.phase = Phase.DROP;
			this.phaseTicks = 0;
		}
	}

	private void tickDrop() {
		// This phase lasts one tick: it breaks the exit hatch with the scream, teleports into the
		// hatch cell, which has air below it, and pushes down at 0.42 so the mob falls out.
		this.burstHatch(this.exitHatch, true);
		Vec3 hole = Vec3.atBottomCenterOf(this.exitHatch);
		thing.teleportTo(hole.x, this.exitHatch.getY() + 0.1, hole.z);
		thing.setDeltaMovement(0, -0.42, 0);
		thing.hurtMarked = true;
		thing.resetFallDistance();
		thing.startDropPose();
		if (this.target != null) {
			// Restores the player whose position chose the exit hatch as the mob's target.
			thing.setTarget(this.target);
		}
		this.phase = null;
	}

	private void abort() {
		// Only clears phase; the cleanup and the cooldown come from stop once canContinueToUse
		// fails.
		this.phase = null;
	}

	private boolean insideDuct() {
		BlockPos feet = thing.blockPosition();
		Level level = thing.level();
		// True when the cell at head height has no collision shape and the cell above it has one,
		// meaning a ceiling directly over the mob's head; the feet cell itself is not checked.
		return !level.getBlockState(feet.above(2)).getCollisionShape(level, feet.above(2)).isEmpty()
				&& level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
	}

	/**
	 * Finds the nearest hatch cell 3 to 6 blocks above {@code around}: an empty or openable cell
	 * with air below it and two air cells above it under a non-air ceiling.
	 */
	private BlockPos findHatchNear(BlockPos around, int radius) {
		Level level = thing.level();
		BlockPos best = null;
		double bestSqr = Double.MAX_VALUE;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				for (int dy = 3; dy <= 6; dy++) {
					cursor.set(around.getX() + dx, around.getY() + dy, around.getZ() + dz);
					if (!this.isHatchCell(level, cursor)) {
						continue;
					}
					// Distance is measured from around itself, so vertical offset counts as well
					// as horizontal offset.
					double distSqr = cursor.distSqr(around);
					// The strict comparison keeps the first cell found among equal distances,
					// which is the one with the smallest dx, then dz, then dy.
					if (distSqr < bestSqr) {
						bestSqr = distSqr;
						best = cursor.immutable();
					}
				}
			}
		}
		return best;
	}

	private boolean isHatchCell(Level level, BlockPos pos) {
		BlockState hatch = level.getBlockState(pos);
		// Air counts as an already open hatch, while iron bars, trapdoors and doors count as
		// covers that burstHatch can break.
		boolean openable = hatch.isAir()
				|| hatch.getBlock() instanceof IronBarsBlock
				|| hatch.getBlock() instanceof TrapDoorBlock
				|| hatch.getBlock() instanceof DoorBlock;
		if (!openable) {
			return false;
		}
		// The cell needs air below it to drop through, air in the two cells above it, and a
		// non-air block three cells up as the ceiling.
		return level.getBlockState(pos.below()).isAir()
				&& level.getBlockState(pos.above()).isAir()
				&& level.getBlockState(pos.above(2)).isAir()
				&& !level.getBlockState(pos.above(3)).isAir();
	}

	private void burstHatch(BlockPos hatch, boolean scream) {
		Level level = thing.level();
		BlockState state = level.getBlockState(hatch);
		// Only a non-air hatch is broken, without drops, and only then does the scrape sound play;
		// an air hatch is left as it is.
		if (!state.isAir()) {
			level.destroyBlock(hatch, false, thing, 512);
			if (level instanceof ServerLevel serverLevel) {
				serverLevel.playSound(null, hatch.getX() + 0.5, hatch.getY() + 0.5, hatch.getZ() + 0.5,
						ModSounds.THE_THING_VENT_SCRAPE, SoundSource.HOSTILE, 1.8F, 0.85F);
			}
		}
		// Only the exit burst passes scream, which adds the scream and chase sounds even when the
		// hatch was already air.
		if (scream && level instanceof ServerLevel serverLevel) {
			serverLevel.playSound(null, hatch.getX() + 0.5, hatch.getY() + 0.5, hatch.getZ() + 0.5,
					ModSounds.THE_THING_SCREAM, SoundSource.HOSTILE, 3.0F, 0.9F);
			serverLevel.playSound(null, hatch.getX() + 0.5, hatch.getY() + 0.5, hatch.getZ() + 0.5,
					ModSounds.THE_THING_CHASE, SoundSource.HOSTILE, 1.2F, 1.0F);
		}
	}

	private static double horizontalDistSqr(Vec3 a, Vec3 b) {
		double dx = a.x - b.x;
		double dz = a.z - b.z;
		return dx * dx + dz * dz;
	}
}
