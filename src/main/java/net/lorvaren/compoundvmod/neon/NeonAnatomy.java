package net.lorvaren.compoundvmod.neon;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Which part of a body a hit is scored on: a shared height-band model over the target's bounding box.
 */
public final class NeonAnatomy {

    public enum Zone {NONE, LOWER, BODY, CRITICAL}

    /**
     * Restrain pays on the lower band, execute on the critical one.
     */
    public enum Weakness {NONE, RESTRAIN, EXECUTE}

    /**
     * The bands split the box at 40% and 75% of its height; on a 2.0-tall box the lower band ends
     * at y+0.8 and the critical one starts at y+1.5.
     */
    public static final double LOWER_TOP = 0.4;
    public static final double CRITICAL_BOTTOM = 0.75;

    /**
     * Entity type tags; datapacks can widen or empty them without touching the code.
     */
    public static final TagKey <EntityType <?>> HUMANOID = tag ("neon_humanoid");
    public static final TagKey <EntityType <?>> NO_WEAK_POINTS = tag ("neon_no_weak_points");
    public static final TagKey <EntityType <?>> TAKEDOWN_IMMUNE = tag ("video_takedown_immune");

    private NeonAnatomy () {}

    private static TagKey <EntityType <?>> tag (String path) {
        return TagKey.create (Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath ("compoundvmod", path));
    }

    /**
     * The band a height falls in. Zero-height or inverted boxes read as BODY.
     */
    public static Zone zone (double minY, double height, double y) {
        // This guards the division below against zero and negative heights.
        if (height <= 1.0e-4) {
            return Zone.BODY;
        }
        // Clamping sends points above the box to CRITICAL and points below it to LOWER; the
        // boundaries at exactly 0.4 and 0.75 fall into LOWER and CRITICAL.
        double fraction = Math.clamp ((y - minY) / height, 0.0, 1.0);
        return fraction <= LOWER_TOP ? Zone.LOWER : fraction >= CRITICAL_BOTTOM ? Zone.CRITICAL : Zone.BODY;
    }

    /**
     * The band a struck point falls in, measured against the target's current box; a null target or hit is NONE.
     */
    public static Zone zone (Entity target, Vec3 hit) {
        if (target == null || hit == null) {
            return Zone.NONE;
        }
        AABB box = target.getBoundingBox ();
        return zone (box.minY, box.getYsize (), hit.y);
    }

    /**
     * A tall, narrow box is treated as something walking on two legs even when it is not tagged.
     */
    public static boolean upright (double width, double height) {
        // Both rules must hold: at 0.6 wide and 1.8 tall a box qualifies, while a 1.0 by 1.4 box
        // fails the two-to-one ratio.
        return height >= 1.2 && height >= width * 2.0;
    }

    /**
     * Only living mobs qualify; the no-weak-points tag wins, then the humanoid tag or an upright box decides.
     */
    public static boolean anatomy (Entity target) {
        // Players and other non-Mob entities never have anatomy, whatever their tags.
        if (!(target instanceof Mob) || !target.isAlive ()) {
            return false;
        }
        Holder <EntityType <?>> type = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder (target.getType ());
        // This tag is checked first, so it overrides both the humanoid tag and the shape rule.
        if (type.is (NO_WEAK_POINTS)) {
            return false;
        }
        return type.is (HUMANOID) || upright (target.getBbWidth (), target.getBbHeight ());
    }

    /**
     * Hostile, non-player mobs with anatomy.
     */
    public static boolean eligible (Entity target) {
        // The Player check is a separate guard on top of anatomy's Mob check.
        return target instanceof Enemy && !(target instanceof Player) && anatomy (target);
    }

    /**
     * Players and entity types tagged as takedown immune cannot be taken down.
     */
    public static boolean takedownImmune (Entity target) {
        return target instanceof Player || BuiltInRegistries.ENTITY_TYPE.wrapAsHolder (target.getType ()).is (TAKEDOWN_IMMUNE);
    }

    public static boolean elite (LivingEntity target) {
        // The cut-off is maximum health, not current health, so a wounded elite stays elite.
        return target.getMaxHealth () >= 50.0f;
    }

    /**
     * GOOD scores a weakness on LOWER, EVIL on CRITICAL; anything else, or an ineligible target, pays nothing.
     */
    public static Weakness weakness (NeonKarma.Side side, Zone zone, boolean eligible) {
        if (!eligible) {
            return Weakness.NONE;
        }
        if (side == NeonKarma.Side.GOOD && zone == Zone.LOWER) {
            return Weakness.RESTRAIN;
        }
        if (side == NeonKarma.Side.EVIL && zone == Zone.CRITICAL) {
            return Weakness.EXECUTE;
        }
        return Weakness.NONE;
    }

    /**
     * The band a side looks for: GOOD hunts LOWER, EVIL hunts CRITICAL, any other side hunts NONE.
     */
    public static Zone hunted (NeonKarma.Side side) {
        return side == NeonKarma.Side.GOOD ? Zone.LOWER : side == NeonKarma.Side.EVIL ? Zone.CRITICAL : Zone.NONE;
    }

    /**
     * The band's bottom as a fraction of the box height.
     */
    public static double bottom (Zone zone) {
        // LOWER and NONE both start at 0.0; NONE and CRITICAL both end at 1.0, so NONE spans the
        // whole box.
        return zone == Zone.CRITICAL ? CRITICAL_BOTTOM : zone == Zone.BODY ? LOWER_TOP : 0.0;
    }

    public static double top (Zone zone) {
        return zone == Zone.LOWER ? LOWER_TOP : zone == Zone.BODY ? CRITICAL_BOTTOM : 1.0;
    }

    /**
     * The box's horizontal center at the middle height of the given band.
     */
    public static Vec3 center (AABB box, Zone zone) {
        // For CRITICAL on a box from y=0 to y=2 this gives y = 2 × (0.75 + 1.0) / 2 = 1.75.
        double y = box.minY + box.getYsize () * (bottom (zone) + top (zone)) * 0.5;
        return new Vec3 ((box.minX + box.maxX) * 0.5, y, (box.minZ + box.maxZ) * 0.5);
    }
}
