/*
 * Plain bundle of pose values for one render. NeonAnimState.frame fills the interpolated movement,
 * aim and melee fields, and NeonBodyAnimator.apply reads them to blend a PlayerModel. frame never
 * sets locomotion, ability, abilityWeight, abilityLegs, bank, anticipation or the ult arrays, so
 * they keep these defaults unless the caller assigns them.
 */
package net.lorvaren.compoundvmod.client.neon;

import net.lorvaren.compoundvmod.neon.NeonMeleeChain;
import net.lorvaren.compoundvmod.neon.NeonMotionLayers;
import net.minecraft.world.phys.Vec3;

public final class NeonAnimFrame {

    public Vec3 normal = new Vec3(0, 1, 0);
    public float lean;

    public float roll;
    public float stretch = 1f;
    public float bob;
    public float bank;

    public NeonMotionLayers.Locomotion locomotion = NeonMotionLayers.Locomotion.GROUND;
    public float rush;
    public NeonRunPose.Cycle run;
    public float air;
    public float tuck;
    public float landing;
    public float anticipation;

    public NeonActionPose.Pose ability;
    public float abilityWeight;
    public boolean abilityLegs;

    public float upper;
    /**
     * 0 selects the left palm and arm; any other value selects the right.
     */
    public int hand;
    public float armX;
    public float armY;
    public float twist;
    public float recoil;
    public float counter;
    public float flow;

    public float headX;
    public float headY;
    public float headWeight;

    public NeonMeleeChain.Step melee;
    public float meleeT;
    public float meleeWeight;
    public boolean mirror;

    /**
     * Index 0 is the left arm and 1 the right, as ultimateArms in NeonBodyAnimator reads them.
     */
    public final float[] ultArmX = new float[2];
    public final float[] ultArmY = new float[2];
    public final float[] ultArmWeight = new float[2];
    public float ultTwist;
}
