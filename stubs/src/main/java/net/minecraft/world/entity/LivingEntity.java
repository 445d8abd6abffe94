// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, hurt/heal/die with the Fabric damage and death events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.effect.EffectEventContext;
import net.fabricmc.fabric.api.entity.event.v1.effect.ServerMobEffectEvents;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps health, absorption, effects and equipment in plain fields and maps, and routes hurtServer
 * through actuallyHurt and then die so the Fabric damage and death events fire in the game's
 * order. Unlike the game, health is not synced entity data, only health is saved and loaded, and
 * damage applies no knockback, sound or death pose.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeSupplier attributeSupplier;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    private boolean dead;
    public int deathTime;
    public int hurtTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    public InteractionHand swingingArm;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributeSupplier = DefaultAttributes.getSupplier(type);
        this.health = this.getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.health = input.getFloatOr("Health", this.getMaxHealth());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", this.health);
    }

    // --- ticking ------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        this.yBodyRotO = this.yBodyRot;
        this.yHeadRotO = this.yHeadRot;
        if (this.level() instanceof ServerLevel serverLevel) {
            this.tickEffects(serverLevel);
        }
        if (this.hurtTime > 0) {
            this.hurtTime--;
        }
        if (this.invulnerableTime > 0) {
            this.invulnerableTime--;
        }
        if (this.health > this.getMaxHealth()) {
            this.health = this.getMaxHealth();
        }
        if (this.dead) {
            if (++this.deathTime >= 20 && !this.isRemoved() && !(this instanceof Player)) {
                this.remove(RemovalReason.KILLED);
            }
        } else {
            this.aiStep();
        }
    }

    /**
     * Expired effects are dropped without the effect-removed callback the game runs.
     */
    private void tickEffects(ServerLevel level) {
        for (MobEffectInstance instance : new ArrayList<>(this.activeEffects.values())) {
            if (this.activeEffects.get(instance.getEffect()) == instance && !instance.tick(level, this)) {
                this.activeEffects.remove(instance.getEffect(), instance);
            }
        }
    }

    /** Runs the server-side AI; plain living entities have none. */
    public void aiStep() {
        if (this.level() instanceof ServerLevel) {
            this.serverAiStep();
        }
    }

    protected void serverAiStep() {
    }

    // --- attributes ---------------------------------------------------------------------------

    /** The instance for the attribute, created on first use from the type's registered base value or the attribute default. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // An attribute the type never registered still gets an instance here, built from its
        // default, where the game's lookup gives null.
        return this.attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a,
            this.attributeSupplier != null ? this.attributeSupplier.getBaseValue(a) : a.value().getDefaultValue()));
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return this.getAttribute(attribute).getValue();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.getDefaultDimensions(pose).scale(this.getScale());
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return this.getType().getDimensions();
    }

    public float getScale() {
        return (float) this.getAttributeValue(Attributes.SCALE);
    }

    public int getArmorValue() {
        return (int) Math.floor(this.getAttributeValue(Attributes.ARMOR));
    }

    // --- health -------------------------------------------------------------------------------

    public float getHealth() {
        return this.health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, this.getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) this.getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (this.getHealth() > 0.0F) {
            this.setHealth(this.getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return this.getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !this.isRemoved() && this.getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return this.absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    protected void doPush(Entity entity) {
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    public boolean onClimbable() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isFallFlying() {
        return false;
    }

    public boolean isBaby() {
        return false;
    }

    // --- damage and death ---------------------------------------------------------------------

    /**
     * Damage as the host applies it, without armour: the ALLOW_DAMAGE event, invulnerability ticks, fire resistance,
     * the resistance effect and absorption, then AFTER_DAMAGE; fatal damage asks ALLOW_DEATH before dying.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (this.isRemoved() || this.dead || this.isDeadOrDying()) {
            return false;
        }
        if (this.isInvulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_FIRE) && this.hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return false;
        }
        float base = Math.max(0.0F, amount);
        float dealt;
        if (this.invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (base <= this.lastHurt) {
                return false;
            }
            dealt = this.actuallyHurt(base - this.lastHurt);
            this.lastHurt = base;
        } else {
            this.lastHurt = base;
            this.invulnerableTime = 20;
            dealt = this.actuallyHurt(base);
            this.hurtTime = 10;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            this.setLastHurtByMob(attacker);
            attacker.lastHurtMob = this;
            attacker.lastHurtMobTimestamp = attacker.tickCount;
            if (attacker instanceof Player player) {
                this.lastHurtByPlayer = player;
            }
        }
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, dealt, false);
        if (this.isDeadOrDying() && ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
            this.die(source);
        }
        return true;
    }

    private float actuallyHurt(float amount) {
        MobEffectInstance resistance = this.getEffect(MobEffects.RESISTANCE);
        if (resistance != null) {
            amount = Math.max(0.0F, amount * (1.0F - (resistance.getAmplifier() + 1) * 0.2F));
        }
        float absorbed = Math.min(amount, this.absorptionAmount);
        this.setAbsorptionAmount(this.absorptionAmount - absorbed);
        float toHealth = amount - absorbed;
        if (toHealth > 0.0F) {
            this.setHealth(this.getHealth() - toHealth);
        }
        return amount;
    }

    public void die(DamageSource source) {
        if (this.isRemoved() || this.dead) {
            return;
        }
        this.dead = true;
        if (this.level() instanceof ServerLevel level) {
            // Only the custom death loot hook runs here, while the game also drops the loot table,
            // equipment and experience.
            this.dropCustomDeathLoot(level, source, this.lastHurtByPlayer != null);
        }
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        strength *= 1.0D - this.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0D) {
            return;
        }
        this.hurtMarked = true;
        Vec3 movement = this.getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0D, z).normalize().scale(strength);
        this.setDeltaMovement(movement.x / 2.0D - push.x, this.onGround() ? Math.min(0.4D, movement.y / 2.0D + strength) : movement.y,
            movement.z / 2.0D - push.z);
    }

    public LivingEntity getKillCredit() {
        return this.lastHurtByPlayer != null ? this.lastHurtByPlayer : this.lastHurtByMob;
    }

    public LivingEntity getLastHurtByMob() {
        return this.lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return this.lastHurtByMobTimestamp;
    }

    private void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = this.tickCount;
    }

    public LivingEntity getLastHurtMob() {
        return this.lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return this.lastHurtMobTimestamp;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && (player.isSpectator() || player.isCreative()));
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != this.level()) {
            return false;
        }
        Vec3 from = this.getEyePosition();
        Vec3 to = other.getEyePosition();
        return from.distanceTo(to) <= 128.0D && this.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    // --- effects ------------------------------------------------------------------------------

    public boolean addEffect(MobEffectInstance instance) {
        return this.addEffect(instance, null);
    }

    /** Adds the effect, or merges it into the one already there; ServerMobEffectEvents.ALLOW_ADD may refuse it. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!this.level().isClientSide()
                && !ServerMobEffectEvents.ALLOW_ADD.invoker().allowAdd(instance, this, new EffectEventContext(source))) {
            return false;
        }
        MobEffectInstance existing = this.activeEffects.get(instance.getEffect());
        // No canBeAffected check runs first, unlike the game, and no added or updated callbacks
        // follow.
        if (existing == null) {
            this.activeEffects.put(instance.getEffect(), instance);
            return true;
        }
        return existing.update(instance);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // Removes without the effect-removed callback the game runs.
        return this.activeEffects.remove(effect) != null;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return this.activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return this.activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return this.activeEffects.values();
    }

    // --- equipment ----------------------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return this.equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        this.equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return this.getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return this.getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return this.getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm getMainArm() {
        // Fixed to the right arm here, whereas the game's mobs may be left-handed.
        return HumanoidArm.RIGHT;
    }

    public void swing(InteractionHand hand) {
        this.swingingArm = hand;
    }

    /** The item in use, else the main hand item; item use is not simulated, so always the latter. */
    public ItemStack getActiveItem() {
        return this.getMainHandItem();
    }

    public boolean isUsingItem() {
        return false;
    }

    // --- rotation -----------------------------------------------------------------------------

    public float getYHeadRot() {
        return this.yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }
}
