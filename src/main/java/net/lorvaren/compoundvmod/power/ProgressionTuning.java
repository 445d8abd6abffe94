/*
 * Scales a power's base numbers by the player's progression level for that power and by the
 * skill-tree nodes they own. bonus turns the level into steps above level 1. Each scaling method
 * adds a per-step rate plus fixed amounts for certain node kinds, looked up through has. Cooldown
 * and cost apply reductions with floors, while damage, range, strength, duration and capacity grow
 * without a cap.
 */
package net.lorvaren.compoundvmod.power;

import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.progression.PowerSkillTrees;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

final class ProgressionTuning {
	private ProgressionTuning() {
	}

	static int level(ServerPlayer player, Holder<MobEffect> effect) {
		return PowerProgression.getLevel(player, effect);
	}

	static int bonus(ServerPlayer player, Holder<MobEffect> effect) {
		// Level 1 or below gives 0, and level 4 gives 3.
		return Math.max(0, level(player, effect) - 1);
	}

	static float damage(ServerPlayer player, Holder<MobEffect> effect, float base) {
		// For example, level 3 with pressure and mastery gives 1 + 2 × 0.18 + 0.10 + 0.18 = 1.64,
		// so a base of 10 becomes 16.4.
		float scale = 1.0F + bonus(player, effect) * 0.18F;
		if (has(player, effect, "pressure")) {
			scale += 0.10F;
		}
		if (has(player, effect, "signature")) {
			scale += 0.16F;
		}
		if (has(player, effect, "mastery")) {
			scale += 0.18F;
		}
		return base * scale;
	}

	static double range(ServerPlayer player, Holder<MobEffect> effect, double base) {
		double scale = 1.0 + bonus(player, effect) * 0.12;
		if (has(player, effect, "control")) {
			scale += 0.10;
		}
		if (has(player, effect, "signature")) {
			scale += 0.10;
		}
		if (has(player, effect, "mastery")) {
			scale += 0.12;
		}
		return base * scale;
	}

	static double strength(ServerPlayer player, Holder<MobEffect> effect, double base) {
		double scale = 1.0 + bonus(player, effect) * 0.14;
		if (has(player, effect, "pressure")) {
			scale += 0.08;
		}
		if (has(player, effect, "overcharge")) {
			scale += 0.14;
		}
		if (has(player, effect, "mastery")) {
			scale += 0.16;
		}
		return base * scale;
	}

	static int cooldown(ServerPlayer player, Holder<MobEffect> effect, int baseTicks) {
		float reduction = bonus(player, effect) * 0.12F;
		if (has(player, effect, "control")) {
			reduction += 0.08F;
		}
		if (has(player, effect, "overcharge")) {
			reduction += 0.10F;
		}
		if (has(player, effect, "mastery")) {
			reduction += 0.12F;
		}
		// The multiplier never drops below 0.35 and the result never below 10 ticks. Level 6 with
		// all three nodes reduces by 0.90, which is clamped to 0.35, so base 100 gives 35. Base 20
		// would give 7 and is raised to 10, even when the base itself is under 10.
		return Math.max(10, Math.round(baseTicks * Math.max(0.35F, 1.0F - reduction)));
	}

	static int duration(ServerPlayer player, Holder<MobEffect> effect, int baseTicks) {
		float scale = 1.0F + bonus(player, effect) * 0.18F;
		if (has(player, effect, "sustain")) {
			scale += 0.14F;
		}
		if (has(player, effect, "overcharge")) {
			scale += 0.12F;
		}
		if (has(player, effect, "mastery")) {
			scale += 0.16F;
		}
		return Math.round(baseTicks * scale);
	}

	static float cost(ServerPlayer player, Holder<MobEffect> effect, float base) {
		float reduction = bonus(player, effect) * 0.10F;
		if (has(player, effect, "control")) {
			reduction += 0.06F;
		}
		if (has(player, effect, "sustain")) {
			reduction += 0.10F;
		}
		if (has(player, effect, "mastery")) {
			reduction += 0.10F;
		}
		// The multiplier floor is 0.45, and the outer max keeps a negative base from producing a
		// negative cost.
		return Math.max(0.0F, base * Math.max(0.45F, 1.0F - reduction));
	}

	static int capacity(ServerPlayer player, Holder<MobEffect> effect, int base) {
		int extra = bonus(player, effect);
		if (has(player, effect, "sustain")) {
			extra += 1;
		}
		if (has(player, effect, "overcharge")) {
			extra += 1;
		}
		if (has(player, effect, "mastery")) {
			extra += 2;
		}
		return base + extra;
	}

	/**
	 * The node id is built from the power's display key and the kind, so every power has its own
	 * set of nodes.
	 */
	private static boolean has(ServerPlayer player, Holder<MobEffect> effect, String kind) {
		String powerKey = ModPowers.powerDisplayKey(effect);
		return PowerProgression.hasNode(player, PowerSkillTrees.nodeId(powerKey, kind));
	}
}
