package net.lorvaren.compoundvmod.power;

import java.util.Optional;

import net.minecraft.world.entity.EntityType;

/**
 * The chimera's forms. Each non-{@link #HUMAN} form is tied to an entity type
 * and carries its own speed and damage multipliers, bonus armour, tint colour
 * and translation key.
 */
public enum ChimeraForm {
    /** The untransformed form: neutral multipliers, no bonus armour. */
    HUMAN  (0, null,                       1.00f, 1.00f, 0,  0xC8B8A8, "compoundvmod.chimera.form.human"),
    /**
     * Columns after the entity type: speed multiplier, damage multiplier, bonus armour, colour,
     * key. Zombie runs at 0.88 times speed and deals 1.20 times damage.
     */
    ZOMBIE (1, EntityType.ZOMBIE,          0.88f, 1.20f, 4,  0x5A8A54, "compoundvmod.chimera.form.zombie"),
    SKELETON(2, EntityType.SKELETON,       1.05f, 1.05f, 0,  0xD8D8C8, "compoundvmod.chimera.form.skeleton"),
    SPIDER (3, EntityType.SPIDER,          1.22f, 0.92f, 0,  0x3A2818, "compoundvmod.chimera.form.spider"),
    CREEPER(4, EntityType.CREEPER,         0.95f, 1.35f, 0,  0x4FA84A, "compoundvmod.chimera.form.creeper"),
    ENDERMAN(5, EntityType.ENDERMAN,       1.15f, 1.10f, 2,  0x2A1A3A, "compoundvmod.chimera.form.enderman"),
    BLAZE  (6, EntityType.BLAZE,           0.92f, 1.15f, 0,  0xE8A020, "compoundvmod.chimera.form.blaze"),
    WOLF   (7, EntityType.WOLF,            1.12f, 1.08f, 2,  0x9A9A9A, "compoundvmod.chimera.form.wolf"),
    SLIME  (8, EntityType.SLIME,           0.80f, 0.85f, 6,  0x6AD86A, "compoundvmod.chimera.form.slime");

    public static final int MAX_IMPRINTS = 6;
    public static final int GLIMPSE = 0;
    public static final int FULL = 1;

    /**
     * Kept separate from ordinal so the numeric id stays fixed if constants are reordered.
     */
    private final int id;
    private final EntityType<?> entityType;
    private final float speedMult;
    private final float damageMult;
    private final int bonusArmor;
    private final int color;
    private final String translationKey;

    ChimeraForm(int id, EntityType<?> entityType, float speedMult, float damageMult, int bonusArmor,
                int color, String translationKey) {
        this.id = id;
        this.entityType = entityType;
        this.speedMult = speedMult;
        this.damageMult = damageMult;
        this.bonusArmor = bonusArmor;
        this.color = color;
        this.translationKey = translationKey;
    }

    public int id() { return id; }

    public EntityType<?> entityType() { return entityType; }

    public float speedMult() { return speedMult; }

    public float damageMult() { return damageMult; }

    public int bonusArmor() { return bonusArmor; }

    /** Tint colour of this form as 0xRRGGBB. */
    public int color() { return color; }

    public String translationKey() { return translationKey; }

    public boolean isHuman() { return this == HUMAN; }

    /** The form with the given id, or {@link #HUMAN} if none matches. */
    public static ChimeraForm byId(int id) {
        // Ids are unique and match declaration order, so at most one form matches; an unknown or
        // negative id, such as one read from saved data, falls back to HUMAN.
        for (ChimeraForm form : values()) {
            if (form.id == id) return form;
        }
        return HUMAN;
    }

    /** The form matching an entity type, when the chimera can become it at all. */
    public static Optional<ChimeraForm> fromEntityType(EntityType<?> type) {
        // A null type returns empty before the loop; otherwise it would match HUMAN, whose entity
        // type is null, and yield a form for no entity.
        if (type == null) {
            return Optional.empty();
        }
        for (ChimeraForm form : values()) {
            // Identity comparison is enough because entity types are registered singletons; each
            // type appears on at most one form, so the first match is the only one.
            if (form.entityType == type) {
                return Optional.of(form);
            }
        }
        return Optional.empty();
    }
}
