/*
 * A mob that watches nearby players who carry V powers, raising its mood step by step and, when
 * several witnesses agree, taking turns to strike with sung pulses; when no player is in view it
 * may gather other witnesses into a timed prayer circle. customServerAiStep runs a fixed order
 * each step: it counts down its timers, advances the action and song timers, and applies a
 * periodic veil effect. Next, an active final rite or recognition kneel takes over and ends the
 * step early. Otherwise the witness picks a subject and reacts to it. Mood, singing, ritual pose
 * and action are synced to clients, where tick() eases blend values for rendering. Public entry
 * points (altar offering, task rite, kneel, final rite, being hurt) write straight into the fields
 * of this and nearby witnesses.
 */
package net.lorvaren.compoundvmod.entity.witness;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorvaren.compoundvmod.item.ModItems;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.power.PowerSuppressionHandler;
import net.lorvaren.compoundvmod.v.CompoundVData;
import net.lorvaren.compoundvmod.v.UniversalVSystem;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Witnesses read and write each other's private fields (ritualTicks, grudgeTicks, attackCooldown,
 * singingTicks) during group behaviour, and groups always pick their leader as the lowest entity
 * id.
 */
public final class VeiledWitnessEntity extends PathfinderMob {

    /**
     * Mood levels are ordered: code compares them with >= and setMood clamps to CALM..JUDGING. The
     * render target mood / 3 maps JUDGING to 1.0.
     */
    public static final int CALM = 0;
    public static final int LISTENING = 1;
    public static final int MANIFESTED = 2;
    public static final int JUDGING = 3;
    /**
     * Ritual pose values, clamped in setRitualPose. PRAYER is used by the circle rite and the
     * recognition kneel; VERDICT by coordinated judgement and the final rite.
     */
    public static final int RITUAL_NONE = 0;
    public static final int RITUAL_PRAYER = 1;
    public static final int RITUAL_VERDICT = 2;
    /**
     * Action values synced for client animation; tickActionAnimation resets the action to
     * ACTION_NONE when DATA_ACTION_TICKS reaches zero.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_PULSE = 1;
    public static final int ACTION_BIND = 2;

    /**
     * Favor thresholds checked in grantRites before the sample and Compound V rewards.
     */
    private static final int SAMPLE_FAVOR = 4;
    private static final int COMPOUND_V_FAVOR = 10;
    /**
     * Squared 24-block range so it can be compared directly with distanceToSqr without a square
     * root.
     */
    private static final double NOTICE_RANGE_SQR = 24.0D * 24.0D;
    /**
     * Synced entries; their defaults are registered in defineSynchedData and they are read by the
     * public getters on either side.
     */
    private static final EntityDataAccessor<Integer> DATA_MOOD = SynchedEntityData.defineId(VeiledWitnessEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SINGING = SynchedEntityData.defineId(
            VeiledWitnessEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_RITUAL = SynchedEntityData.defineId(VeiledWitnessEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(VeiledWitnessEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_TICKS = SynchedEntityData.defineId(
            VeiledWitnessEntity.class, EntityDataSerializers.INT);

    /**
     * Escalation counter kept in 0..260: at 80 the mood becomes MANIFESTED and at 180 it becomes
     * JUDGING.
     */
    private int judgementTicks;
    /**
     * Ticks until this witness may conduct another pulse; judgementPulse also raises it on every
     * chorus member.
     */
    private int attackCooldown;
    /**
     * Countdown for the singing flag; tickSong clears DATA_SINGING when it hits zero.
     */
    private int singingTicks;
    private int nextSongTicks;
    /**
     * Set to 600 ticks on every witness near an attack; while positive, grudgeTarget is chased
     * without needing powers.
     */
    private int grudgeTicks;
    /**
     * ritualTicks, ritualIndex and ritualSize describe this witness's seat in a circle rite: its
     * remaining time, its slot, and the circle size used for pitch and phrase offsets.
     */
    private int ritualTicks;
    private int ritualIndex;
    private int ritualSize;
    /**
     * Counts pulses this witness conducted; every third one becomes a binding verse when the
     * chorus has at least three members.
     */
    private int verdictCount;
    /**
     * Keeps the last chosen subject preferred for 300 ticks after it was found.
     */
    private int subjectMemoryTicks;
    private int recognitionKneelTicks;
    private int finalRiteTicks;
    /**
     * Each blend has a current value and a previous-tick copy (the O field) so the getters can
     * interpolate by partialTick.
     */
    private float manifestationBlend;
    private float manifestationBlendO;
    private float singingBlend;
    private float singingBlendO;
    private float prayerBlend;
    private float prayerBlendO;
    private float verdictBlend;
    private float verdictBlendO;
    /**
     * Both are null outside a circle rite; tickCircleRite cancels the rite if either is missing.
     */
    private @Nullable Vec3 ritualCenter;
    private @Nullable Vec3 ritualStation;
    /**
     * Players are stored by UUID and looked up through the server player list at each use, so an
     * offline player resolves to null.
     */
    private @Nullable UUID subjectMemory;
    private @Nullable UUID grudgeTarget;
    private @Nullable UUID recognitionTarget;

    /**
     * The first ambient song comes after 100..279 ticks.
     */
    public VeiledWitnessEntity(EntityType<? extends VeiledWitnessEntity> type, Level level) {
        super(type, level);
        this.xpReward = 9;
        this.nextSongTicks = 100 + this.random.nextInt(180);
        this.setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 42.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.24D)
                .add(Attributes.FOLLOW_RANGE, 28.0D)
                .add(Attributes.ARMOR, 3.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.72D);
    }

    /**
     * Spawn reasons that ignore light skip the extra checks; natural spawns also need night
     * outside, open sky and raw brightness of 7 or less.
     */
    public static boolean checkVeiledWitnessSpawnRules(EntityType<? extends Mob> type, ServerLevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        if (EntitySpawnReason.ignoresLightRequirements(reason)) {
            return Mob.checkMobSpawnRules(type, level, reason, pos, random);
        }
        return level.getLevel().isDarkOutside()
                && level.canSeeSky(pos)
                && level.getMaxLocalRawBrightness(pos) <= 7
                && Mob.checkMobSpawnRules(type, level, reason, pos, random);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MOOD, CALM);
        builder.define(DATA_SINGING, false);
        builder.define(DATA_RITUAL, RITUAL_NONE);
        builder.define(DATA_ACTION, ACTION_NONE);
        builder.define(DATA_ACTION_TICKS, 0);
    }

    /**
     * Lower numbers win. There is no attack goal: chasing, circling and pulsing all come from
     * customServerAiStep driving navigation directly.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.48D, 0.001F));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F, 0.04F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /**
     * Runs on both sides. The previous blends are saved before easing so the interpolation getters
     * span exactly one tick.
     */
    @Override
    public void tick() {
        super.tick();
        this.manifestationBlendO = this.manifestationBlend;
        this.singingBlendO = this.singingBlend;
        this.prayerBlendO = this.prayerBlend;
        this.verdictBlendO = this.verdictBlend;
        this.manifestationBlend = approachVisual(this.manifestationBlend, VeiledWitnessEntity.this.getMood() / 3.0F, 0.12F);
        this.singingBlend = approachVisual(this.singingBlend, VeiledWitnessEntity.this.isSinging() ? 1.0F : 0.0F, 0.16F);
        this.prayerBlend = approachVisual(this.prayerBlend,
                VeiledWitnessEntity.this.getRitualPose() == RITUAL_PRAYER ? 1.0F : 0.0F, 0.17F);
        this.verdictBlend = approachVisual(this.verdictBlend,
                VeiledWitnessEntity.this.getRitualPose() == RITUAL_VERDICT ? 1.0F : 0.0F, 0.17F);
    }

    /**
     * Eases by a fixed fraction of the remaining gap, so the value approaches the target without
     * reaching it. From 0 toward 1 at rate 0.12 it gives 0.12, then 0.2256, then about 0.318.
     */
    private static float approachVisual(float current, float target, float rate) {
        return current + (target - current) * rate;
    }

    /**
     * Timers tick before anything can return early, so grudge, memory and cooldown keep running
     * during rites and kneels.
     */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.grudgeTicks > 0) {
            this.grudgeTicks--;
        }
        if (this.subjectMemoryTicks > 0) {
            this.subjectMemoryTicks--;
        }
        this.tickActionAnimation();
        this.tickSong(level);
        // Every 40 ticks, but only once the chorus stage from VeiledChorus is at least 3.
        if (this.tickCount % 40 == 0 && VeiledChorus.state(level).stage() >= 3) {
            this.applyGreatVeil(level);
        }

        // An active final rite or kneel owns the witness for that step, so subject selection and
        // circle rites are skipped entirely.
        if (this.tickFinalRite(level)) {
            return;
        }

        if (this.tickRecognitionKneel(level)) {
            return;
        }

        // With no subject, judgement decays and the witness either continues its circle rite or,
        // if it has none, may start one.
        ServerPlayer subject = this.selectSubject(level);
        if (subject == null) {
            this.calmDown();
            if (!this.tickCircleRite(level)) {
                this.tryBeginCircleRite(level);
            }
            return;
        }
        // A subject breaks off any prayer circle this witness was part of.
        this.cancelCircleRite();
        this.getLookControl().setLookAt(subject, 18.0F, 12.0F);

        // Betrayed means this subject hurt a witness nearby and the grudge has not expired; such a
        // subject is judged even without powers.
        boolean betrayed = this.grudgeTarget != null
                && this.grudgeTarget.equals(subject.getUUID())
                && this.grudgeTicks > 0;
        boolean powered = isJudgementSubject(subject);
        if (!betrayed && !powered) {
            this.calmDown();
            return;
        }

        // A betrayal jumps the counter to at least 180 (immediate JUDGING); otherwise it climbs by
        // one per step up to 260. A powered player is therefore LISTENING at first, MANIFESTED
        // after 80 steps and JUDGING after 180.
        this.judgementTicks = betrayed ? Math.max(this.judgementTicks, 180) : Math.min(260, this.judgementTicks + 1);
        int mood = this.judgementTicks >= 180 ? JUDGING : this.judgementTicks >= 80 ? MANIFESTED : LISTENING;
        this.setMood(mood);

        // The list is sorted by id, so every member agrees on the conductor (first entry) and its
        // own station index. A lone judge, or any witness below JUDGING, counts as its own
        // conductor.
        List<VeiledWitnessEntity> chorus = this.judgementChorus(level, subject);
        boolean coordinated = mood == JUDGING && chorus.size() >= 2;
        boolean conductor = !coordinated || chorus.getFirst() == this;
        double distanceSqr = this.distanceToSqr(subject);
        // Movement: coordinated judges take ring stations. A lone witness closes in beyond 11
        // blocks, backs off inside 5 blocks, and holds position between those distances.
        if (coordinated) {
            this.setRitualPose(RITUAL_VERDICT);
            this.moveToVerdictStation(subject, chorus.indexOf(this), chorus.size());
        } else if (distanceSqr > 11.0D * 11.0D) {
            this.setRitualPose(RITUAL_NONE);
            this.getNavigation().moveTo(subject, mood == JUDGING ? 0.92D : 0.68D);
        } else if (distanceSqr < 5.0D * 5.0D) {
            this.setRitualPose(RITUAL_NONE);
            this.getNavigation().stop();
            // The push is horizontal only; the length check avoids normalizing a zero vector when
            // both stand at the same point.
            Vec3 away = this.position().subtract(subject.position()).multiply(1.0D, 0.0D, 1.0D);
            if (away.lengthSqr() > 0.001D) {
                away = away.normalize().scale(0.075D);
                this.push(away.x, 0.015D, away.z);
            }
        } else {
            this.setRitualPose(RITUAL_NONE);
            this.getNavigation().stop();
        }

        // Fires only on the step the climbing counter lands on exactly 80. A betrayal jump
        // straight to 180 skips this warning song and suppression.
        if (mood == MANIFESTED && this.judgementTicks == 80) {
            this.sing(level, true);
            PowerSuppressionHandler.suppress(subject, 30);
        }

        // Only the conductor pulses, and only within 14 blocks with line of sight once its
        // cooldown has run out.
        if (mood == JUDGING && conductor && this.attackCooldown <= 0 && distanceSqr <= 14.0D * 14.0D
                && this.getSensing().hasLineOfSight(subject)) {
            this.judgementPulse(level, subject, chorus);
        }
    }

    /**
     * Counts the synced action timer down; reaching zero clears the action so the client animation
     * stops.
     */
    private void tickActionAnimation() {
        int ticks = this.entityData.get(DATA_ACTION_TICKS);
        if (ticks <= 0) {
            return;
        }
        ticks--;
        this.entityData.set(DATA_ACTION_TICKS, ticks);
        if (ticks == 0) {
            this.entityData.set(DATA_ACTION, ACTION_NONE);
        }
    }

    /**
     * Returns true while kneeling so the caller ends its step. Particles appear when the low four
     * bits are zero, which is every 16 ticks.
     */
    private boolean tickRecognitionKneel(ServerLevel level) {
        if (this.recognitionKneelTicks <= 0) {
            return false;
        }
        this.recognitionKneelTicks--;
        this.setRitualPose(RITUAL_PRAYER);
        this.getNavigation().stop();
        if (this.recognitionTarget != null) {
            // The witness looks at the player only if they are online and in this same level.
            ServerPlayer recognized = level.getServer().getPlayerList().getPlayer(this.recognitionTarget);
            if (recognized != null && recognized.level() == level) {
                this.getLookControl().setLookAt(recognized, 28.0F, 22.0F);
            }
        }
        if ((this.recognitionKneelTicks & 15) == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 0.85D, this.getZ(),
                    3, 0.24D, 0.24D, 0.24D, 0.008D);
        }
        if (this.recognitionKneelTicks == 0) {
            this.recognitionTarget = null;
            this.setRitualPose(RITUAL_NONE);
        }
        return true;
    }

    /**
     * Same pattern as the kneel: it holds the VERDICT pose for the remaining ticks, emits
     * particles every 16 ticks and releases the pose at zero.
     */
    private boolean tickFinalRite(ServerLevel level) {
        if (this.finalRiteTicks <= 0) {
            return false;
        }

        this.finalRiteTicks--;
        this.setRitualPose(RITUAL_VERDICT);
        this.getNavigation().stop();

        if ((this.finalRiteTicks & 15) == 0) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, this.getX(), this.getY() + 1.2D, this.getZ(),
                    4, 0.26D, 0.42D, 0.26D, 0.01D);
        }

        if (this.finalRiteTicks == 0) {
            this.setRitualPose(RITUAL_NONE);
        }
        return true;
    }

    /**
     * The duration is floored at 1, so any action shows for at least one tick before
     * tickActionAnimation clears it.
     */
    private void startAction(int action, int ticks) {
        this.entityData.set(DATA_ACTION, action);
        this.entityData.set(DATA_ACTION_TICKS, Math.max(1, ticks));
    }

    /**
     * Start attempts are rare: the witness must be calm at night, the tick count must be a
     * multiple of 40, and a 1-in-18 roll must succeed.
     */
    private void tryBeginCircleRite(ServerLevel level) {
        if (this.getMood() != CALM || !level.isDarkOutside() || this.tickCount % 40 != 0 || this.random.nextInt(18) != 0) {
            return;
        }

        // Candidates are calm, alive witnesses within 15 blocks that are not already seated in a
        // rite.
        List<VeiledWitnessEntity> nearby = new ArrayList<>(level.getEntitiesOfClass(
                VeiledWitnessEntity.class,
                this.getBoundingBox().inflate(15.0D),
                witness -> witness.isAlive()
                        && witness.getMood() == CALM
                        && witness.ritualTicks <= 0));
        nearby.sort(Comparator.comparingInt(Entity::getId));
        // Only the lowest-id witness leads the circle
        if (nearby.size() < 2 || nearby.getFirst() != this) {
            return;
        }
        // Only the four lowest-id witnesses join; the rest keep idling.
        if (nearby.size() > 4) {
            nearby = new ArrayList<>(nearby.subList(0, 4));
        }

        // The centre is the average x and z of the members at the leader's y; all members share
        // this one Vec3 and one duration.
        double centerX = nearby.stream().mapToDouble(Entity::getX).average().orElse(this.getX());
        double centerZ = nearby.stream().mapToDouble(Entity::getZ).average().orElse(this.getZ());
        Vec3 center = new Vec3(centerX, this.getY(), centerZ);
        int duration = 220 + this.random.nextInt(100);
        for (int i = 0; i < nearby.size(); i++) {
            VeiledWitnessEntity witness = nearby.get(i);
            // Stations sit evenly on a 3.2-block circle. With four members the angles are 0, 90,
            // 180 and 270 degrees.
            double angle = (float) Math.PI * 2.0F * i / nearby.size();
            witness.ritualTicks = duration;
            witness.ritualIndex = i;
            witness.ritualSize = nearby.size();
            witness.ritualCenter = center;
            witness.ritualStation = center.add(Mth.cos((float) angle) * 3.2D, 0.0D,
                    Mth.sin((float) angle) * 3.2D);
            witness.setRitualPose(RITUAL_PRAYER);
            // Members are marked persistent so the circle is not despawned mid-rite.
            witness.setPersistenceRequired();
        }
        playPrayerChord(level, nearby, false);
    }

    /**
     * Returns false when there is no rite so the caller may try to start one; it returns true for
     * every tick the rite runs.
     */
    private boolean tickCircleRite(ServerLevel level) {
        if (this.ritualTicks <= 0 || this.ritualCenter == null || this.ritualStation == null) {
            this.cancelCircleRite();
            return false;
        }

        this.ritualTicks--;
        this.setRitualPose(RITUAL_PRAYER);
        double stationDistance = this.position().distanceToSqr(this.ritualStation);
        // 0.72 is a squared distance, roughly 0.85 blocks from the station.
        if (stationDistance > 0.72D) {
            this.getNavigation().moveTo(this.ritualStation.x, this.ritualStation.y, this.ritualStation.z, 0.48D);
        } else {
            this.getNavigation().stop();
            this.getLookControl().setLookAt(this.ritualCenter.x, this.ritualCenter.y + 1.1D, this.ritualCenter.z,
                    26.0F, 20.0F);
        }

        // Offsetting by index * 19 staggers the members. Each voice sounds when the phrase is a
        // multiple of 72, particles when it is a multiple of 18; slot 1 sings when ritualTicks is
        // 53 more than a multiple of 72.
        int phrase = (this.ritualTicks + this.ritualIndex * 19);
        if (phrase % 72 == 0) {
            playPrayerVoice(level, ritualIndex, ritualSize);
        }
        if (phrase % 18 == 0) {
            double inwardX = Mth.lerp(0.22D, this.getX(), this.ritualCenter.x);
            double inwardZ = Mth.lerp(0.22D, this.getZ(), this.ritualCenter.z);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, inwardX, this.getY() + 1.0D, inwardZ,
                    2, 0.08D, 0.30D, 0.08D, 0.003D);
        }

        // Only slot 0, on the last tick, plays the closing chord. It heals every witness within 16
        // blocks whose pose is PRAYER, which includes kneeling witnesses.
        if (this.ritualTicks == 1 && this.ritualIndex == 0) {
            List<VeiledWitnessEntity> chorus = level.getEntitiesOfClass(
                    VeiledWitnessEntity.class,
                    this.getBoundingBox().inflate(16.0D),
                    witness -> witness.getRitualPose() == RITUAL_PRAYER);
            playPrayerChord(level, chorus, true);
            chorus.forEach(witness -> witness.heal(2.0F));
        }
        if (this.ritualTicks <= 0) {
            this.cancelCircleRite();
        }
        return true;
    }

    /**
     * Only a PRAYER pose is cleared, so a VERDICT pose set by judgement or the final rite
     * survives.
     */
    private void cancelCircleRite() {
        this.ritualTicks = 0;
        this.ritualCenter = null;
        this.ritualStation = null;
        this.ritualIndex = 0;
        this.ritualSize = 0;
        if (this.getRitualPose() == RITUAL_PRAYER) {
            this.setRitualPose(RITUAL_NONE);
        }
    }

    /**
     * The box query is followed by a true 18-block distance check. This witness is included only
     * if its mood is already JUDGING, which customServerAiStep sets before calling.
     */
    private List<VeiledWitnessEntity> judgementChorus(ServerLevel level, ServerPlayer subject) {
        List<VeiledWitnessEntity> chorus = new ArrayList<>(level.getEntitiesOfClass(
                VeiledWitnessEntity.class,
                subject.getBoundingBox().inflate(18.0D),
                witness -> witness.isAlive()
                        && witness.getMood() == JUDGING
                        && witness.distanceToSqr(subject) <= 18.0D * 18.0D));
        chorus.sort(Comparator.comparingInt(Entity::getId));
        return chorus;
    }

    /**
     * An index of -1 (not in the chorus) does nothing. The ring has radius 8 and turns 0.004
     * radians per tick of the subject, one full turn in about 1571 ticks.
     */
    private void moveToVerdictStation(ServerPlayer subject, int index, int size) {
        if (index < 0) {
            return;
        }
        double angle = (float) Math.PI * 2.0F * index / size + subject.tickCount * 0.004D;
        Vec3 station = subject.position().add(Mth.cos((float) angle) * 8.0D,
                0.0D, Mth.sin((float) angle) * 8.0D);
        // Within sqrt(2), about 1.4 blocks, of its station the witness stops and only keeps facing
        // the subject.
        if (this.position().distanceToSqr(station) > 2.0D) {
            this.getNavigation().moveTo(station.x, station.y, station.z, 0.86D);
        } else {
            this.getNavigation().stop();
        }
        this.getLookControl().setLookAt(subject, 24.0F, 18.0F);
    }

    /**
     * Judgement decays by 3 per step. The mood returns to CALM, clearing the grudge target, only
     * when both the counter and the grudge reach zero. The remembered subject survives while its
     * timer runs, and the pose is kept during a circle rite. A counter between 1 and 79 shows
     * LISTENING; 80 or more leaves the mood unchanged. From 260 it takes 61 steps to drop below
     * 80.
     */
    private void calmDown() {
        if (this.judgementTicks > 0) {
            this.judgementTicks = Math.max(0, this.judgementTicks - 3);
        }
        if (this.judgementTicks == 0 && this.grudgeTicks <= 0) {
            this.setMood(CALM);
            this.grudgeTarget = null;
            if (this.subjectMemoryTicks <= 0) {
                this.subjectMemory = null;
            }
            if (this.ritualTicks <= 0) {
                this.setRitualPose(RITUAL_NONE);
            }
        } else if (this.judgementTicks < 80) {
            this.setMood(LISTENING);
        }
    }

    /**
     * Priority runs grudge first, then remembered subject, then nearest judgement subject. A
     * grudge subject need not have powers. A stale memory is dropped, and a new nearest match is
     * remembered for 300 ticks; only players strictly closer than 24 blocks qualify.
     */
    private @Nullable ServerPlayer selectSubject(ServerLevel level) {
        if (this.grudgeTarget != null && this.grudgeTicks > 0) {
            ServerPlayer grudge = level.getServer().getPlayerList().getPlayer(this.grudgeTarget);
            if (validSubject(grudge) && this.distanceToSqr(grudge) <= NOTICE_RANGE_SQR) {
                return grudge;
            }
        }
        if (this.subjectMemory != null && this.subjectMemoryTicks > 0) {
            ServerPlayer remembered = level.getServer().getPlayerList().getPlayer(this.subjectMemory);
            if (validSubject(remembered)
                    && this.distanceToSqr(remembered) <= NOTICE_RANGE_SQR
                    && isJudgementSubject(remembered)) {
                return remembered;
            }
            this.subjectMemory = null;
            this.subjectMemoryTicks = 0;
        }

        ServerPlayer nearest = null;
        double nearestDistance = NOTICE_RANGE_SQR;
        for (ServerPlayer player : level.players()) {
            double distance = this.distanceToSqr(player);
            if (distance < nearestDistance && validSubject(player) && isJudgementSubject(player)) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            this.subjectMemory = nearest.getUUID();
            this.subjectMemoryTicks = 300;
        }
        return nearest;
    }

    /**
     * Creative and spectator players are never judged.
     */
    private static boolean validSubject(@Nullable ServerPlayer player) {
        return player != null && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator();
    }

    /**
     * A suppressed player counts as powerless even when powers are stored.
     */
    public static boolean hasExpressedPower(ServerPlayer player) {
        if (PowerSuppressionHandler.isSuppressed(player)) {
            return false;
        }
        return hasStoredPower(player);
    }

    /**
     * Players the cult recognizes, or who have finished or hold any bond task, are exempt from
     * judgement.
     */
    private static boolean isJudgementSubject(ServerPlayer player) {
        VeiledWitnessBond bond = player.getAttachedOrElse(VeiledWitnessAttachments.BOND,
                VeiledWitnessBond.EMPTY);
        return hasExpressedPower(player)
                && !CultOfWhispers.isRecognized(player)
                && bond.completedTasks() == 0
                && !bond.hasActiveTask();
    }

    /**
     * Active V powers count first; otherwise the universal V data must report a power or a
     * mutation.
     */
    private static boolean hasStoredPower(ServerPlayer player) {
        if (!ModPowers.activeVPowers(player).isEmpty()) {
            return true;
        }
        CompoundVData data = UniversalVSystem.data(player).orElse(null);
        return data != null && (data.hasPower() || data.hasMutation());
    }

    private void applyGreatVeil(ServerLevel level) {
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(12.0D),
                candidate -> candidate != this
                        && !(candidate instanceof Player)
                        && candidate.isAlive()
                        && UniversalVSystem.isVEnhanced(candidate))) {
            living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 65, 1, false, true, true), this);
            living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 65, 0, false, true, true), this);
        }
    }

    /**
     * The cooldown is 104 ticks for a binding verse, otherwise 76..99.
     */
    private void judgementPulse(ServerLevel level, ServerPlayer player, List<VeiledWitnessEntity> chorus) {
        this.verdictCount++;
        boolean bindingVerse = chorus.size() >= 3 && this.verdictCount % 3 == 0;
        this.attackCooldown = bindingVerse ? 104 : 76 + this.random.nextInt(24);
        int action = bindingVerse ? ACTION_BIND : ACTION_PULSE;

        // Every member animates and sings. Each one's cooldown is raised to at least the
        // conductor's minus 2 ticks per slot, so none can conduct again sooner.
        for (int i = 0; i < chorus.size(); i++) {
            VeiledWitnessEntity witness = chorus.get(i);
            witness.startAction(action, bindingVerse ? 30 : 22);
            witness.attackCooldown = Math.max(witness.attackCooldown, this.attackCooldown - i * 2);
            witness.singingTicks = bindingVerse ? 42 : 28;
            witness.entityData.set(DATA_SINGING, true);
        }
        // When the chorus list is empty the conductor still animates, and the chord is played for
        // this witness alone.
        if (chorus.isEmpty()) {
            this.startAction(action, bindingVerse ? 30 : 22);
        }

        playVerdictChord(level, chorus.isEmpty() ? List.of(this) : chorus, bindingVerse);
        PowerSuppressionHandler.suppress(player, 80);
        Vec3 voice = this.position().add(0.0D, 1.65D, 0.0D);
        // Damage is 3.5 plus 0.55 per extra member, capped at 5.5. Three members give 4.6, and
        // five give 5.7, capped to 5.5; a binding verse caps the result at 4.5.
        float damage = Math.min(5.5F, 3.5F + Math.max(0, chorus.size() - 1) * 0.55F);

        if (bindingVerse) {
            damage = Math.min(damage, 4.5F);
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 55, 1, false, true, true), this);
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 42, 0, false, true, true), this);
            level.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + 0.9D, player.getZ(),
                    18, 0.65D, 0.70D, 0.65D, 0.018D);
        } else {
            level.sendParticles(ParticleTypes.SONIC_BOOM, voice.x, voice.y, voice.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        player.hurtServer(level, level.damageSources().indirectMagic(this, this), damage);

        // The player is pulled toward the witness's head height. A binding verse pulls harder
        // sideways but lifts less.
        Vec3 pull = voice.subtract(player.position());
        if (pull.lengthSqr() > 0.001D) {
            pull = pull.normalize().scale(bindingVerse ? 0.48D : 0.34D);
            player.push(pull.x, bindingVerse ? 0.06D : 0.12D, pull.z);
        }
    }

    /**
     * chordStep spreads voices from 0 to 1 across the circle; a single voice uses 0 to avoid
     * dividing by zero.
     */
    private void playPrayerVoice(ServerLevel level, int voiceIndex, int voices) {
        float chordStep = voices <= 1 ? 0.0F : (float) voiceIndex / (voices - 1);
        level.playSound(null, this.blockPosition(), SoundEvents.ALLAY_AMBIENT_WITH_ITEM,
                SoundSource.NEUTRAL, 0.34F, 0.46F + chordStep * 0.22F);
        level.playSound(null, this.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.NEUTRAL, 0.18F, 0.68F + chordStep * 0.36F);
        this.singingTicks = 38;
        this.entityData.set(DATA_SINGING, true);
    }

    /**
     * Each member sounds at a pitch 0.095 above the previous one. The first member adds one extra
     * sound: louder and lower for the closing chord.
     */
    private static void playPrayerChord(ServerLevel level, List<VeiledWitnessEntity> chorus, boolean closing) {
        for (int i = 0; i < chorus.size(); i++) {
            VeiledWitnessEntity witness = chorus.get(i);
            float pitch = 0.50F + i * 0.095F;
            level.playSound(null, witness.blockPosition(), SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM,
                    SoundSource.NEUTRAL, closing ? 0.54F : 0.32F, pitch);
        }
        if (!chorus.isEmpty()) {
            VeiledWitnessEntity center = chorus.getFirst();
            level.playSound(null, center.blockPosition(),
                    closing ? SoundEvents.SCULK_CATALYST_BLOOM : SoundEvents.RESPAWN_ANCHOR_AMBIENT,
                    SoundSource.NEUTRAL, closing ? 0.52F : 0.20F, closing ? 0.72F : 1.45F);
        }
    }

    /**
     * Like the prayer chord but hostile-category and lower, rising 0.075 per member, with
     * particles on each member and two accent sounds at the first.
     */
    private static void playVerdictChord(ServerLevel level, List<VeiledWitnessEntity> chorus, boolean bindingVerse) {
        for (int i = 0; i < chorus.size(); i++) {
            VeiledWitnessEntity witness = chorus.get(i);
            level.playSound(null, witness.blockPosition(), SoundEvents.ALLAY_AMBIENT_WITH_ITEM,
                    SoundSource.HOSTILE, 0.55F, 0.39F + i * 0.075F);
            level.sendParticles(ParticleTypes.SCULK_SOUL, witness.getX(), witness.getY() + 1.7D, witness.getZ(),
                    3, 0.2D, 0.45D, 0.2D, 0.012D);
        }
        if (!chorus.isEmpty()) {
            level.playSound(null, chorus.getFirst().blockPosition(),
                    bindingVerse ? SoundEvents.SCULK_BLOCK_CHARGE : SoundEvents.SCULK_CATALYST_BLOOM,
                    SoundSource.HOSTILE, bindingVerse ? 0.82F : 0.54F, bindingVerse ? 0.56F : 0.74F);
            level.playSound(null, chorus.getFirst().blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.HOSTILE, 0.46F, bindingVerse ? 0.42F : 0.82F);
        }
    }

    /**
     * Singing particles appear every 8 ticks, in a style that depends on mood. Ambient songs
     * repeat every 180..399 ticks when calm and every 82..176 ticks otherwise.
     */
    private void tickSong(ServerLevel level) {
        if (this.singingTicks > 0) {
            this.singingTicks--;
            if (this.singingTicks == 0) {
                this.entityData.set(DATA_SINGING, false);
            }
            if ((this.singingTicks & 7) == 0) {
                level.sendParticles(this.getMood() >= MANIFESTED ? ParticleTypes.SCULK_SOUL : ParticleTypes.REVERSE_PORTAL,
                        this.getX(), this.getY() + 1.5D, this.getZ(), 1, 0.24D, 0.5D, 0.24D, 0.002D);
            }
        }
        if (--this.nextSongTicks <= 0) {
            this.sing(level, this.getMood() >= MANIFESTED);
            this.nextSongTicks = this.getMood() == CALM ? 180 + this.random.nextInt(220) : 82 + this.random.nextInt(95);
        }
    }

    /**
     * Unveiled songs are shorter, louder and pitched lower. The chime is pitched at root * 1.498
     * over the base note, and unveiled songs add a third sound.
     */
    private void sing(ServerLevel level, boolean unveiled) {
        this.singingTicks = unveiled ? 30 : 44;
        this.entityData.set(DATA_SINGING, true);
        float root = unveiled ? 0.47F : 0.72F;
        level.playSound(null, this.blockPosition(), SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM,
                SoundSource.NEUTRAL, unveiled ? 1.25F : 0.72F, root);
        level.playSound(null, this.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.NEUTRAL, unveiled ? 0.62F : 0.36F, root * 1.498F);
        if (unveiled) {
            level.playSound(null, this.blockPosition(), SoundEvents.SCULK_CATALYST_BLOOM,
                    SoundSource.NEUTRAL, 0.42F, 0.58F);
        }
    }

    /**
     * Offering items are refused with a hint to use the altar. Other held items fall through to
     * default handling. An empty hand shows the favor status when sneaking, and otherwise opens
     * communion and stops the witness. The client-side return mirrors these cases: PASS only for
     * non-offering items.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        VeiledOffering offering = VeiledOffering.from(held);
        if (player instanceof ServerPlayer serverPlayer) {
            if (offering != null) {
                serverPlayer.sendSystemMessage(Component.translatable("compoundvmod.witness.altar.required")
                        .withStyle(ChatFormatting.GRAY), true);
                return InteractionResult.SUCCESS;
            }
            if (!held.isEmpty()) {
                return super.mobInteract(player, hand);
            }
            if (serverPlayer.isShiftKeyDown()) {
                VeiledWitnessBond bond = serverPlayer.getAttachedOrElse(VeiledWitnessAttachments.BOND,
                        VeiledWitnessBond.EMPTY);
                serverPlayer.sendSystemMessage(Component.literal("Cult favor: " + bond.favor()
                                        + " / " + CultStage.CONSECRATED.minimumFavor()
                                + "  |  " + bond.stage().fallbackName())
                        .withStyle(ChatFormatting.GRAY), true);
                VeiledChorus.showStatus(serverPlayer);
            } else {
                this.cancelCircleRite();
                this.getNavigation().stop();
                CultOfWhispers.openCommunion(serverPlayer, this);
            }
            return InteractionResult.SUCCESS;
        }
        return offering == null && !held.isEmpty() ? InteractionResult.PASS : InteractionResult.SUCCESS;
    }

    /**
     * V_STAIN and SURRENDERED_POWER offerings require the three verses. The chorus stage is read
     * before contributing so a stage rise can be detected afterwards.
     */
    public InteractionResult acceptAltarOffering(ServerPlayer player, ItemStack stack, VeiledOffering offering,
            BlockPos altarPos) {
        VeiledWitnessBond bond = player.getAttachedOrElse(VeiledWitnessAttachments.BOND, VeiledWitnessBond.EMPTY);
        if ((offering == VeiledOffering.V_STAIN
                || offering == VeiledOffering.SURRENDERED_POWER)
                && !bond.knowsThreeVerses()) {
            player.sendSystemMessage(Component.translatable("compoundvmod.witness.altar.missing_verses",
                            bond.foundationVariety(), 3)
                    .withStyle(ChatFormatting.DARK_GRAY), true);
            return InteractionResult.FAIL;
        }

        ServerLevel level = (ServerLevel) player.level();
        int oldStage = VeiledChorus.state(level).stage();
        // Exactly one item of the stack is used per offering.
        stack.consume(1, player);
        VeiledWitnessBond updated = bond.offer(offering);
        VeiledChorusState chorus = VeiledChorus.contribute(level, offering);
        player.setAttached(VeiledWitnessAttachments.BOND, updated);
        this.setPersistenceRequired();
        this.getLookControl().setLookAt(altarPos.getX() + 0.5D, altarPos.getY() + 0.5D,
                altarPos.getZ() + 0.5D, 24.0F, 18.0F);
        this.sing(level, offering == VeiledOffering.V_STAIN
                || offering == VeiledOffering.SURRENDERED_POWER);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, altarPos.getX() + 0.5D, altarPos.getY() + 0.35D,
                altarPos.getZ() + 0.5D, 7 + offering.chorusValue(), 0.24D, 0.16D, 0.24D, 0.015D);
        level.playSound(null, altarPos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS,
                0.85F, 0.72F + offering.ordinal() * 0.08F);
        player.sendSystemMessage(Component.translatable("compoundvmod.witness.offering_accepted",
                Component.translatable("compoundvmod.witness.offering." + offering.name()
                        .toLowerCase(Locale.ROOT)), updated.favor(), CultStage.CONSECRATED.minimumFavor())
                .withStyle(ChatFormatting.WHITE), true);
        // The bond is stored again because grantRites returns a new bond recording the rewards
        // given.
        updated = this.grantRites(player, updated, offering);
        player.setAttached(VeiledWitnessAttachments.BOND, updated);
        CultOfWhispers.recordOffering(player, offering);
        // A stage rise raises the mood to at least MANIFESTED without lowering a JUDGING mood.
        if (chorus.stage() > oldStage) {
            this.setMood(Math.max(this.getMood(), MANIFESTED));
            level.sendParticles(ParticleTypes.SCULK_SOUL, this.getX(), this.getY() + 1.6D, this.getZ(),
                    18, 0.45D, 0.80D, 0.45D, 0.025D);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Server side only. An advanced stage gives the bind action, a mood of at least MANIFESTED, an
     * unveiled song and more particles.
     */
    public void beginTaskRite(ServerPlayer player, boolean stageAdvanced) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        this.cancelCircleRite();
        this.getNavigation().stop();
        this.getLookControl().setLookAt(player, 24.0F, 18.0F);
        this.startAction(stageAdvanced ? ACTION_BIND : ACTION_PULSE, stageAdvanced ? 30 : 20);
        if (stageAdvanced) {
            this.setMood(Math.max(this.getMood(), MANIFESTED));
        }
        this.sing(level, stageAdvanced);
        level.sendParticles(stageAdvanced ? ParticleTypes.SCULK_SOUL : ParticleTypes.REVERSE_PORTAL,
                this.getX(), this.getY() + 1.35D, this.getZ(), stageAdvanced ? 18 : 9,
                0.38D, 0.70D, 0.38D, 0.016D);
    }

    /**
     * Every alive witness within 9 blocks of the player kneels for 72 ticks, except those in a
     * final rite; any circle rite they were in is cancelled.
     */
    public void beginRecognitionKneel(ServerPlayer player) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        List<VeiledWitnessEntity> witnesses = level.getEntitiesOfClass(
                VeiledWitnessEntity.class, player.getBoundingBox().inflate(9.0D),
                witness -> witness.isAlive() && witness.finalRiteTicks <= 0);
        for (VeiledWitnessEntity witness : witnesses) {
            witness.cancelCircleRite();
            witness.recognitionKneelTicks = 72;
            witness.recognitionTarget = player.getUUID();
            witness.setRitualPose(RITUAL_PRAYER);
            witness.singingTicks = Math.max(witness.singingTicks, 36);
            witness.entityData.set(DATA_SINGING, true);
            witness.setPersistenceRequired();
        }
        if (!witnesses.isEmpty()) {
            playPrayerChord(level, witnesses, false);
        }
    }

    /**
     * The given list is sorted in place, so it must be mutable. Clearing the kneel stops a kneel
     * resuming once the 80-tick rite ends, and singing is staggered by 3 ticks per member.
     */
    public void beginFinalRite(ServerPlayer player, List<VeiledWitnessEntity> chorus) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        chorus.sort(Comparator.comparingInt(Entity::getId));
        for (int i = 0; i < chorus.size(); i++) {
            VeiledWitnessEntity witness = chorus.get(i);
            witness.cancelCircleRite();
            witness.getNavigation().stop();
            witness.recognitionKneelTicks = 0;
            witness.recognitionTarget = null;
            witness.getLookControl().setLookAt(player, 30.0F, 22.0F);
            witness.setRitualPose(RITUAL_VERDICT);
            witness.finalRiteTicks = 80;
            witness.startAction(ACTION_BIND, 80);
            witness.singingTicks = 65 + i * 3;
            witness.entityData.set(DATA_SINGING, true);
            witness.setPersistenceRequired();
            level.sendParticles(ParticleTypes.SCULK_SOUL, witness.getX(), witness.getY() + 1.5D, witness.getZ(),
                    10, 0.34D, 0.72D, 0.34D, 0.018D);
        }

        level.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0D, player.getZ(),
                48, 0.75D, 1.0D, 0.75D, 0.028D);
        playPrayerChord(level, chorus, true);
        level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.NEUTRAL, 0.90F, 0.54F);
    }

    /**
     * Only a VERDICT pose and a bind action are cleared, leaving other poses and actions in place;
     * singing always stops.
     */
    public void cancelFinalRite() {
        this.finalRiteTicks = 0;
        if (this.getRitualPose() == RITUAL_VERDICT) {
            this.setRitualPose(RITUAL_NONE);
        }
        if (this.getAction() == ACTION_BIND) {
            this.entityData.set(DATA_ACTION, ACTION_NONE);
            this.entityData.set(DATA_ACTION_TICKS, 0);
        }
        this.singingTicks = 0;
        this.entityData.set(DATA_SINGING, false);
    }

    /**
     * Each reward is given once per bond, tracked by hasReceived with ids 1, 2 and 4. The sigil is
     * held back while the active task is SURRENDERED_VOW.
     */
    private VeiledWitnessBond grantRites(ServerPlayer player, VeiledWitnessBond bond, VeiledOffering offering) {
        if (bond.favor() >= SAMPLE_FAVOR && bond.foundationVariety() >= 2
                && !bond.hasReceived(1)) {
            this.giveRite(player, new ItemStack(ModItems.V_SAMPLE), "compoundvmod.witness.rite_sample");
            bond = bond.receive(1);
        }
        if (bond.favor() >= COMPOUND_V_FAVOR && bond.knowsThreeVerses()
                && !bond.hasReceived(2)) {
            this.giveRite(player, new ItemStack(ModItems.Compound_V), "compoundvmod.witness.rite_compound_v");
            bond = bond.receive(2);
        }
        boolean surrenderedVowWillRewardSigil = CultTaskDefinition.byId(bond.activeTaskId()) == CultTaskDefinition.SURRENDERED_VOW;
        if (offering == VeiledOffering.SURRENDERED_POWER
                && !surrenderedVowWillRewardSigil
                && !bond.hasReceived(4)) {
            this.giveRite(player, new ItemStack(ModItems.VEIL_SIGIL), "compoundvmod.witness.rite_veil_bound");
            bond = bond.receive(4);
        }
        return bond;
    }

    /**
     * A reward that does not fit in the inventory is dropped at the witness.
     */
    private void giveRite(ServerPlayer player, ItemStack reward, String messageKey) {
        if (!player.addItem(reward)) {
            this.spawnAtLocation((ServerLevel) this.level(), reward);
        }
        player.sendSystemMessage(Component.translatable(messageKey).withStyle(ChatFormatting.AQUA));
    }

    /**
     * A hit from a non-creative, non-spectator player puts every alive witness within 16 blocks,
     * this one included, into JUDGING. Each gets a 600-tick grudge and a counter of at least 180.
     * A fresh betrayal is one with no grudge, a grudge against another player, or an expired
     * grudge; only then does the chord play, so repeated hits stay silent. Damage is applied in
     * all cases.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        Entity attacker = source.getEntity();
        if (attacker instanceof ServerPlayer player && !player.isCreative() && !player.isSpectator()) {
            boolean freshBetrayal = this.grudgeTarget == null || !this.grudgeTarget.equals(player.getUUID())
                    || this.grudgeTicks <= 0;
            List<VeiledWitnessEntity> chorus = level.getEntitiesOfClass(VeiledWitnessEntity.class,
                    this.getBoundingBox().inflate(16.0D), LivingEntity::isAlive);
            for (VeiledWitnessEntity witness : chorus) {
                witness.cancelCircleRite();
                witness.grudgeTarget = player.getUUID();
                witness.grudgeTicks = 30 * 20;
                witness.judgementTicks = Math.max(witness.judgementTicks, 180);
                witness.setMood(JUDGING);
                witness.startAction(ACTION_BIND, 24);
            }
            if (freshBetrayal) {
                playVerdictChord(level, chorus, chorus.size() >= 3);
            }
            if (freshBetrayal && !hasExpressedPower(player)) {
                player.sendSystemMessage(Component.translatable("compoundvmod.witness.betrayed")
                        .withStyle(ChatFormatting.DARK_GRAY), true);
            }
        }
        return super.hurtServer(level, source, damage);
    }

    /**
     * Extra loot only for player kills: 1 or 2 samples, an 8% chance of Compound V, and a 1.5%
     * chance of Pure V when a judging witness is killed by a powered player.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        super.dropCustomDeathLoot(level, source, killedByPlayer);
        if (!killedByPlayer) {
            return;
        }
        this.spawnAtLocation(level, new ItemStack(ModItems.V_SAMPLE, 1 + this.random.nextInt(2)));
        if (this.random.nextFloat() < 0.08F) {
            this.spawnAtLocation(level, new ItemStack(ModItems.Compound_V));
        }
        if (this.getMood() == JUDGING && source.getEntity() instanceof ServerPlayer killer
                && hasExpressedPower(killer) && this.random.nextFloat() < 0.015F) {
            this.spawnAtLocation(level, new ItemStack(ModItems.Pure_V));
        }
    }

    /**
     * Only mood and the judgement counter are saved; rites, grudges, memory and cooldowns start
     * fresh after loading.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("WitnessMood", this.getMood());
        output.putInt("JudgementTicks", this.judgementTicks);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.setMood(input.getIntOr("WitnessMood", CALM));
        // The loaded counter is clamped to 0..260 to match the range customServerAiStep keeps.
        this.judgementTicks = Mth.clamp(input.getIntOr("JudgementTicks", 0), 0, 260);
    }

    public int getMood() {
        return this.entityData.get(DATA_MOOD);
    }

    public boolean isSinging() {
        return this.entityData.get(DATA_SINGING);
    }

    public int getRitualPose() {
        return this.entityData.get(DATA_RITUAL);
    }

    public int getAction() {
        return this.entityData.get(DATA_ACTION);
    }

    /**
     * Divides by 30, so a 30-tick action starts at 1.0; longer actions such as the 80-tick final
     * rite start above 1 (about 2.67).
     */
    public float getActionProgress() {
        return this.entityData.get(DATA_ACTION_TICKS) / 30.0F;
    }

    /**
     * Interpolates between the previous and current tick value for smooth rendering between ticks.
     */
    public float getManifestationBlend(float partialTick) {
        return Mth.lerp(partialTick, this.manifestationBlendO, this.manifestationBlend);
    }

    public float getSingingBlend(float partialTick) {
        return Mth.lerp(partialTick, this.singingBlendO, this.singingBlend);
    }

    public float getPrayerBlend(float partialTick) {
        return Mth.lerp(partialTick, this.prayerBlendO, this.prayerBlend);
    }

    public float getVerdictBlend(float partialTick) {
        return Mth.lerp(partialTick, this.verdictBlendO, this.verdictBlend);
    }

    /**
     * Clamping keeps out-of-range input, such as a bad saved value, inside CALM..JUDGING.
     */
    private void setMood(int mood) {
        this.entityData.set(DATA_MOOD, Mth.clamp(mood, CALM, JUDGING));
    }

    private void setRitualPose(int ritual) {
        this.entityData.set(DATA_RITUAL, Mth.clamp(ritual, RITUAL_NONE, RITUAL_VERDICT));
    }
}
