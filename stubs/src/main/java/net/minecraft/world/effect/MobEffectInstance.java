// Stand-in for Minecraft's MobEffectInstance: an effect with duration and amplifier; tick() counts it down and runs its hooks.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
            boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return this.effect;
    }

    public boolean is(Holder<MobEffect> effect) {
        return this.effect.equals(effect);
    }

    public int getDuration() {
        return this.duration;
    }

    public int getAmplifier() {
        return this.amplifier;
    }

    public boolean isAmbient() {
        return this.ambient;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean showIcon() {
        return this.showIcon;
    }

    public boolean isInfiniteDuration() {
        return this.duration == INFINITE_DURATION;
    }

    /** Merges a newly added instance into this one as vanilla does: a stronger or longer one wins. Returns whether anything changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // Minecraft keeps the replaced instance as a hidden effect that resumes when this one
        // ends; here it is dropped, and a weaker but longer instance is ignored outright.
        if (other.amplifier > this.amplifier) {
            this.amplifier = other.amplifier;
            this.duration = other.duration;
            changed = true;
        } else if (other.amplifier == this.amplifier && this.isShorterDurationThan(other)) {
            this.duration = other.duration;
            changed = true;
        }
        if (other.ambient != this.ambient || other.visible != this.visible || other.showIcon != this.showIcon) {
            this.ambient = other.ambient;
            this.visible = other.visible;
            this.showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !this.isInfiniteDuration() && (this.duration < other.duration || other.isInfiniteDuration());
    }

    /** One server tick: runs the effect's tick hook when it asks for it, then counts down. False once the effect should go. */
    public boolean tick(ServerLevel level, LivingEntity entity) {
        if (this.duration == 0) {
            return false;
        }
        if (this.effect.value().shouldApplyEffectTickThisTick(this.duration, this.amplifier)
                && !this.effect.value().applyEffectTick(level, entity, this.amplifier)) {
            return false;
        }
        if (!this.isInfiniteDuration()) {
            this.duration--;
        }
        // With no hidden effect, reaching zero simply ends the instance, where Minecraft would
        // instead restore a hidden weaker effect.
        return this.duration != 0;
    }
}
