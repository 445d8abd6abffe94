/*
 * Defines the fixed, ordered list of cult tasks and the data the rest of the mod reads from each
 * one. A task is completed in one of three ways: by an offering made at a bowl (matched through
 * its VeiledOffering), by a kill (matched through the private HuntTarget), or by a ritual (tagged
 * with a RitualCondition). Each task also carries a favor amount, a reward item stack, translation
 * keys built from its id, and English fallback text. PROGRESSION and forProgressionIndex turn a
 * count of completed tasks into the next task, so declaration order is the order in which players
 * meet the tasks.
 */
package net.lorvaren.compoundvmod.entity.witness;

import java.util.List;

import net.lorvaren.compoundvmod.item.ModItems;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Each constant passes its constructor arguments in a fixed order: id, category, required, favor,
 * four fallback strings, offering, hunt target, ritual condition, reward and reward count. The
 * fallback strings repeat the numbers by hand, so changing required, favorReward or rewardCount
 * also means editing the text.
 */
public enum CultTaskDefinition {
	/**
	 * Index 0 of PROGRESSION, so a player with zero completed tasks gets this task; required
	 * counts offered amethyst shards.
	 */
	RESONANT_TITHE(
			"resonant_tithe",
			CultTaskCategory.OFFERING,
			3,
			5,
			"A Resonance Given",
			"The bowl is listening. Let crystal song enter it while a Witness attends.",
			"Offer 3 Amethyst Shards at a Veiled Offering Bowl",
			"1 Vought Research Note  ·  +5 favor",
			VeiledOffering.RESONANCE,
			HuntTarget.NONE,
			RitualCondition.NONE,
			Reward.NOTE,
			1
	),
	/**
	 * Hunt tasks pass a null offering, so matchesOffering always returns false for them, and they
	 * count kills through HuntTarget.
	 */
	NIGHT_HUNT(
			"night_hunt",
			CultTaskCategory.HUNT,
			4,
			5,
			"The Breath Between Screams",
			"Make the dark quieter. The Chorus does not care which monsters owned the voices.",
			"Slay 4 hostile creatures",
			"1 V Sample  ·  +5 favor",
			null,
			HuntTarget.HOSTILE,
			RitualCondition.NONE,
			Reward.V_SAMPLE,
			1
	),
	/**
	 * For ritual tasks the fallback text reads required as seconds, here 30.
	 */
	OPEN_SKY_VIGIL(
			"open_sky_vigil",
			CultTaskCategory.RITUAL,
			30,
			6,
			"Vigil Beneath the Open Veil",
			"Stand empty-handed beneath the uncovered night. Do not sleep. Let it count your pulse.",
			"Remain under open night sky for 30 seconds, empty-handed",
			"2 Echo Shards  ·  +6 favor",
			null,
			HuntTarget.NONE,
			RitualCondition.OPEN_SKY,
			Reward.ECHO_SHARD,
			2
	),
	MEMORY_TITHE(
			"memory_tithe",
			CultTaskCategory.OFFERING,
			2,
			5,
			"Memory Has Teeth",
			"Feed the bowl memories that learned to echo after their owners were gone.",
			"Offer 2 Echo Shards at a Veiled Offering Bowl",
			"1 V Sample  ·  +5 favor",
			VeiledOffering.MEMORY,
			HuntTarget.NONE,
			RitualCondition.NONE,
			Reward.V_SAMPLE,
			1
	),
	GRAVE_HUNT(
			"grave_hunt",
			CultTaskCategory.HUNT,
			6,
			6,
			"A Debt the Dead Refuse",
			"The dead have kept their blood too long. Correct their mistake.",
			"Slay 6 undead creatures",
			"2 V Samples  ·  +6 favor",
			null,
			HuntTarget.UNDEAD,
			RitualCondition.NONE,
			Reward.V_SAMPLE,
			2
	),
	DEEP_DARK_COMMUNION(
			"deep_dark_communion",
			CultTaskCategory.RITUAL,
			30,
			6,
			"Communion Below Sound",
			"Descend where vibration remembers pain. Crouch, carry nothing, and let the sculk hear you.",
			"Crouch empty-handed in the Deep Dark for 30 seconds",
			"1 Compound V  ·  +6 favor",
			null,
			HuntTarget.NONE,
			RitualCondition.DEEP_DARK,
			Reward.COMPOUND_V,
			1
	),
	BURNT_TESTIMONY(
			"burnt_testimony",
			CultTaskCategory.OFFERING,
			1,
			5,
			"Burn the Written Name",
			"Facts are only another kind of leash. Feed the record to the bowl and let the Chorus forget who wrote it.",
			"Offer 1 Vought Research Note at a Veiled Offering Bowl",
			"1 V Sample  ·  +5 favor",
			VeiledOffering.TESTIMONY,
			HuntTarget.NONE,
			RitualCondition.NONE,
			Reward.V_SAMPLE,
			1
	),
	BLOOD_TITHE(
			"blood_tithe",
			CultTaskCategory.OFFERING,
			2,
			5,
			"The Stain That Answers",
			"The machine wants proof that blue blood can still fear red blood.",
			"Offer 2 V Samples at a Veiled Offering Bowl",
			"1 Veil Sigil  ·  +5 favor",
			VeiledOffering.V_STAIN,
			HuntTarget.NONE,
			RitualCondition.NONE,
			Reward.VEIL_SIGIL,
			1
	),
	BANNERLESS_HUNT(
			"bannerless_hunt",
			CultTaskCategory.HUNT,
			5,
			6,
			"Break the Raised Hand",
			"Those who arrive with banners believe fear belongs to them. Return it.",
			"Slay 5 raiders",
			"1 Compound V  ·  +6 favor",
			null,
			HuntTarget.RAIDER,
			RitualCondition.NONE,
			Reward.COMPOUND_V,
			1
	),
	WOUNDED_VIGIL(
			"wounded_vigil",
			CultTaskCategory.RITUAL,
			20,
			7,
			"The Red Liturgy",
			"Come wounded beneath the night and refuse to heal. The last vow must be spoken by the body.",
			"Remain below half health under open night sky for 20 seconds",
			"1 Compound V  ·  +7 favor",
			null,
			HuntTarget.NONE,
			RitualCondition.WOUNDED_SKY,
			Reward.COMPOUND_V,
			1
	),
	SURRENDERED_VOW(
			"surrendered_vow",
			CultTaskCategory.DEVOTION,
			1,
			8,
			"Surrender the Blue Promise",
			"Give away the power you could have swallowed. Hunger is devotion only when it is chosen.",
			"Sacrifice 1 Compound V at a Veiled Offering Bowl",
			"1 Veil Sigil  ·  +8 favor",
			VeiledOffering.SURRENDERED_POWER,
			HuntTarget.NONE,
			RitualCondition.NONE,
			Reward.VEIL_SIGIL,
			1
	);

	/**
	 * List.of(values()) keeps declaration order, so inserting or reordering constants shifts which
	 * task each progression index returns.
	 */
	public static final List<CultTaskDefinition> PROGRESSION = List.of(values());

	private final String id;
	private final CultTaskCategory category;
	/**
	 * The target count: offered items, kills or ritual seconds, depending on the category.
	 */
	private final int required;
	private final int favorReward;
	private final String titleFallback;
	private final String descriptionFallback;
	private final String requirementFallback;
	private final String rewardFallback;
	/**
	 * Null for every hunt and ritual task; only offering tasks set it.
	 */
	private final @Nullable VeiledOffering offering;
	private final HuntTarget huntTarget;
	private final RitualCondition ritualCondition;
	private final Reward reward;
	private final int rewardCount;

	CultTaskDefinition(
			String id,
			CultTaskCategory category,
			int required,
			int favorReward,
			String titleFallback,
			String descriptionFallback,
			String requirementFallback,
			String rewardFallback,
			@Nullable VeiledOffering offering,
			HuntTarget huntTarget,
			RitualCondition ritualCondition,
			Reward reward,
			int rewardCount
	) {
		this.id = id;
		this.category = category;
		this.required = required;
		this.favorReward = favorReward;
		this.titleFallback = titleFallback;
		this.descriptionFallback = descriptionFallback;
		this.requirementFallback = requirementFallback;
		this.rewardFallback = rewardFallback;
		this.offering = offering;
		this.huntTarget = huntTarget;
		this.ritualCondition = ritualCondition;
		this.reward = reward;
		this.rewardCount = rewardCount;
	}

	public String id() {
		return id;
	}

	public CultTaskCategory category() {
		return category;
	}

	public int required() {
		return required;
	}

	public int favorReward() {
		return favorReward;
	}

	/**
	 * For example, NIGHT_HUNT yields "compoundvmod.cult.task.night_hunt.title"; the other key
	 * methods differ only in the suffix, so each id must stay unique and stable.
	 */
	public String titleKey() {
		return "compoundvmod.cult.task." + id + ".title";
	}

	public String descriptionKey() {
		return "compoundvmod.cult.task." + id + ".description";
	}

	public String requirementKey() {
		return "compoundvmod.cult.task." + id + ".requirement";
	}

	public String rewardKey() {
		return "compoundvmod.cult.task." + id + ".reward";
	}

	public String titleFallback() {
		return titleFallback;
	}

	public String descriptionFallback() {
		return descriptionFallback;
	}

	public String requirementFallback() {
		return requirementFallback;
	}

	public String rewardFallback() {
		return rewardFallback;
	}

	/**
	 * The null check keeps a task without an offering from matching anything, even a null
	 * candidate; otherwise the constants are compared by identity.
	 */
	public boolean matchesOffering(VeiledOffering candidate) {
		return offering != null && offering == candidate;
	}

	/**
	 * Delegates to the hunt target; tasks whose target is NONE never match a kill.
	 */
	public boolean matchesKill(LivingEntity victim) {
		return huntTarget.matches(victim);
	}

	public RitualCondition ritualCondition() {
		return ritualCondition;
	}

	/**
	 * Builds a new stack on every call, with rewardCount items of the reward's item type.
	 */
	public ItemStack createReward() {
		return reward.create(rewardCount);
	}

	/**
	 * Null or blank input returns null without scanning; otherwise the first constant whose id
	 * equals the argument exactly (case-sensitive) is returned, or null if none does.
	 */
	public static @Nullable CultTaskDefinition byId(String id) {
		if (id == null || id.isBlank()) {
			return null;
		}

		for (CultTaskDefinition task : values()) {
			if (task.id.equals(id)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Maps a count of completed tasks to the next task: 3 gives MEMORY_TITHE. Negative counts and
	 * counts of 11 or more (the list size) give null, and null after 11 completions means the
	 * progression is finished.
	 */
	public static @Nullable CultTaskDefinition forProgressionIndex(int completedTasks) {
		return completedTasks >= 0 && completedTasks < PROGRESSION.size()
				? PROGRESSION.get(completedTasks)
				: null;
	}

	/**
	 * Only a tag on the task; this enum has no logic of its own.
	 */
	public enum RitualCondition {
		NONE,
		OPEN_SKY,
		DEEP_DARK,
		WOUNDED_SKY
	}

	/**
	 * Each constant overrides matches to test a killed entity in its own way.
	 */
	private enum HuntTarget {
		NONE {
			@Override
			boolean matches(LivingEntity victim) {
				return false;
			}
		},
		HOSTILE {
			@Override
			boolean matches(LivingEntity victim) {
				// Tests the entity type's spawn category, not whether this particular mob is
				// currently hostile.
				return victim.getType().getCategory() == MobCategory.MONSTER;
			}
		},
		UNDEAD {
			@Override
			boolean matches(LivingEntity victim) {
				// Uses the vanilla undead entity type tag, so datapacks that change the tag change
				// what counts.
				return victim.is(EntityTypeTags.UNDEAD);
			}
		},
		RAIDER {
			@Override
			boolean matches(LivingEntity victim) {
				// Class-based check, so any subclass of Raider counts.
				return victim instanceof Raider;
			}
		};

		abstract boolean matches(LivingEntity victim);
	}

	/**
	 * Maps a task's reward to an item; the count comes from the task, not from this enum.
	 */
	private enum Reward {
		NOTE {
			@Override
			ItemStack create(int count) {
				return new ItemStack(ModItems.VOUGHT_RESEARCH_NOTE, count);
			}
		},
		V_SAMPLE {
			@Override
			ItemStack create(int count) {
				return new ItemStack(ModItems.V_SAMPLE, count);
			}
		},
		COMPOUND_V {
			@Override
			ItemStack create(int count) {
				return new ItemStack(ModItems.Compound_V, count);
			}
		},
		VEIL_SIGIL {
			@Override
			ItemStack create(int count) {
				return new ItemStack(ModItems.VEIL_SIGIL, count);
			}
		},
		ECHO_SHARD {
			@Override
			ItemStack create(int count) {
				// The only reward that is a vanilla item; the others come from ModItems.
				return new ItemStack(Items.ECHO_SHARD, count);
			}
		};

		abstract ItemStack create(int count);
	}
}
