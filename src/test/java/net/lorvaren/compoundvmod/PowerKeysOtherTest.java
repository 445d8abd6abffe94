/*
 * Drives each power through its key input and checks the server-side result. Each test builds its
 * own Game and uses `type` to run chat commands, key presses or holds, and ticks. The text each
 * call returns, including action-bar lines, is then asserted along with entity state. `powered`
 * must come first, because its one tick lets the client see the power effect before any key is
 * sent. `zombieAt` places a single target straight ahead of the player.
 */
package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.neon.NeonPowerHandler;
import net.lorvaren.compoundvmod.power.InkPowerHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Each power's activation from its keys: the power is granted as an effect, the key held as on the launcher,
 * and the server-side result of the handler its payload reaches is checked. A timed effect counts as a
 * temporary power, so every skill node of the power is open.
 */
class PowerKeysOtherTest {
    /**
     * Passing this to `type` presses and releases the power key once, so two entries in one call
     * make a double tap. A suffix such as " 40" holds the key for that many ticks.
     */
    private static final String POWER = "key key.compoundvmod.power";

    /** A fresh game whose player holds the power; one tick lets the client see the effect before a key. */
    private static Game powered(String id) {
        Game game = new Game();
        // The `/effect give` duration is in seconds, so 600 gives the power for ten minutes,
        // longer than any test runs.
        game.type("/effect give @me compoundvmod:" + id + " 600", "tick 1");
        return game;
    }

    /** The one zombie summoned at (0.5, 64, z), straight ahead of the player. */
    private static Zombie zombieAt(Game game, double z) {
        game.type("/summon zombie 0.5 64 " + z);
        // The exact-z filter picks only the zombie just summoned at that coordinate, within 16
        // blocks of the player. A zombie that had moved off that z would not match.
        List<Zombie> zombies = game.level().getEntitiesOfClass(Zombie.class,
                game.player().getBoundingBox().inflate(16), zombie -> zombie.getZ() == z);
        // Exactly one zombie may match, so a second zombie at the same z fails the test here
        // rather than later.
        assertEquals(1, zombies.size());
        return zombies.get(0);
    }

    @Test
    void inkDoubleTapEntersInkFormAndPowerUseSinksTheLookedAtMob() {
        Game game = powered("ink");
        Zombie zombie = zombieAt(game, 5);
        String form = game.type(POWER, POWER);
        assertTrue(game.player().hasEffect(ModEffects.INK_FORM), form);
        assertTrue(form.contains("[action bar] Ink Form: 105s"), form);

        // The tick lets the client see the new form before the power+use chord, in which both keys
        // are held together.
        String sink = game.type("tick 1", "key key.compoundvmod.power+key.use");
        assertTrue(sink.contains("[action bar] Sinking..."), sink);
        assertTrue(zombie.hasEffect(MobEffects.SLOWNESS), sink);
    }

    @Test
    void inkFormNeedsTheSecondTapWithinEightTicks() {
        Game game = powered("ink");
        // The second tap comes 8 ticks after the first, already outside the double-tap window, so
        // no form starts.
        String single = game.type(POWER, "tick 8", POWER);
        assertFalse(game.player().hasEffect(ModEffects.INK_FORM), single);
        // The late second tap opened a new window, so one more tap now completes a double tap.
        game.type(POWER);
        assertTrue(game.player().hasEffect(ModEffects.INK_FORM));
    }

    @Test
    void boneControlSpearNeedsTheFormWhichADoubleTapEnters() {
        Game game = powered("bone_control");
        Zombie zombie = zombieAt(game, 5);
        // Outside bone form the chord does nothing, and the zombie keeps its full 20 health.
        String early = game.type("key key.compoundvmod.power+key.use");
        assertEquals(20.0F, zombie.getHealth(), early);

        String form = game.type("tick 1", POWER, POWER);
        assertTrue(form.contains("[action bar] Bone form."), form);
        assertTrue(game.player().hasEffect(MobEffects.STRENGTH));

        String spear = game.type("tick 1", "key key.compoundvmod.power+key.use");
        assertTrue(spear.contains("[action bar] Bone spear!"), spear);
        // The spear deals 6 damage: 20 minus 6 leaves 14.
        assertEquals(14.0F, zombie.getHealth(), spear);
        assertTrue(zombie.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void starlightHoldingPowerBesideGlowstoneStoresLight() {
        Game game = powered("starlight");
        // Flag 3 makes the glowstone trigger a block update and sync to clients. It sits at x=1,
        // right beside the player.
        game.level().setBlock(new BlockPos(1, 64, 0), Blocks.GLOWSTONE.defaultBlockState(), 3);
        String out = game.type("key key.compoundvmod.power 40");
        assertTrue(out.contains("[action bar] Absorbing light..."), out);
        // The regex keeps only the digits after "Light stored: ", and `(?s)` lets `.` span the
        // newlines between lines. Without that line, `replaceAll` returns the whole text, and
        // `parseInt` throws, failing the test.
        int stored = Integer.parseInt(out.replaceAll("(?s).*\\[action bar\\] Light stored: (\\d+).*", "$1"));
        assertTrue(stored > 0, out);
    }

    @Test
    void conduitDashKeyPhasesForwardOverAFloorAndChainKeyCloaks() {
        Game game = powered("conduit");
        // Lays a stone floor at y=63, three blocks wide and running from z=-1 to z=8, so the dash
        // has ground under it.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 8; z++) {
                game.level().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        String dash = game.type("key key.compoundvmod.conduit_dash");
        // The player starts at z=0.5, so z past 3.0 means the dash covered more than 2.5 blocks.
        assertTrue(game.player().getZ() > 3.0, dash + game.player().position());

        String cloak = game.type("key key.compoundvmod.conduit_chain");
        assertTrue(game.player().hasEffect(MobEffects.INVISIBILITY), cloak);
    }

    @Test
    void conduitSneakingOnAFloorAtLitGlowstoneDrainsNeonAndEntersNeonMode() {
        Game game = powered("conduit");
        // The glowstone stands two blocks ahead at (0, 64, 2). The player looks at its centre and
        // holds sneak for 40 ticks on the stone underfoot.
        String out = game.type("/setblock 0 63 0 minecraft:stone", "/setblock 0 64 2 minecraft:glowstone",
                "look 0.5 64.5 2.5", "key key.sneak 40");
        // A timed power has every node open, so no first-drain line shows; the spent source goes dark.
        assertTrue(out.contains("[action bar] This neon source has gone dark."), out);
        // Both neon checks read the server player after the drain: the mode must be on and some
        // energy banked.
        assertTrue(NeonPowerHandler.isActive(game.player()), out);
        assertTrue(NeonPowerHandler.energy(game.player()) > 0, out);
    }

    @Test
    void cryoPowerFiresAFrostBoltOnceAndPowerUseRaisesGlacialSpikes() {
        Game game = powered("cryo");
        Zombie zombie = zombieAt(game, 4);
        String bolt = game.type(POWER);
        assertTrue(bolt.contains("[action bar] Frost bolt hit!"), bolt);
        // The frost bolt takes the zombie from 20 to 12.75, a hit of 7.25.
        assertEquals(12.75F, zombie.getHealth(), bolt);
        assertTrue(zombie.hasEffect(MobEffects.SLOWNESS));

        // A second press inside the cooldown only reports the wait, and the health stays at 12.75.
        String again = game.type(POWER);
        assertTrue(again.contains("[action bar] Cryo ready in"), again);
        assertEquals(12.75F, zombie.getHealth(), again);

        String spikes = game.type("key key.compoundvmod.power+key.use");
        assertTrue(spikes.contains("[action bar] Glacial spikes hit 1"), spikes);
        assertTrue(zombie.getHealth() < 12.75F, spikes);
    }

    @Test
    void cryoSneakPowerRaisesIceArmorInsteadOfABolt() {
        Game game = powered("cryo");
        Zombie zombie = zombieAt(game, 4);
        // Holding sneak with power picks ice armor, so no bolt fires and the zombie keeps 20
        // health.
        String out = game.type("key key.sneak+key.compoundvmod.power");
        assertTrue(out.contains("[action bar] Ice armor up."), out);
        assertTrue(game.player().hasEffect(MobEffects.RESISTANCE));
        assertEquals(20.0F, zombie.getHealth(), out);
    }

    @Test
    void chronosTapStartsTemporalRushButAHoldPastTwentyTicksSendsNothing() {
        Game held = powered("chronos");
        // Holding 25 ticks passes the 20-tick limit, so the release sends nothing and no Speed
        // appears.
        String hold = held.type("key key.compoundvmod.power 25");
        assertFalse(held.player().hasEffect(MobEffects.SPEED), hold);

        // A separate game keeps the held attempt from affecting the tap.
        Game tapped = powered("chronos");
        String tap = tapped.type(POWER);
        assertTrue(tap.contains("[action bar] Temporal Rush!"), tap);
        assertTrue(tapped.player().hasEffect(MobEffects.SPEED));
        assertTrue(tapped.player().hasEffect(MobEffects.HASTE));
    }

    @Test
    void chronosUseChordForeseesTheMobAndSelfHealKeyWindsTimeToTheNextDay() {
        Game game = powered("chronos");
        Zombie zombie = zombieAt(game, 5);
        String sight = game.type("key key.compoundvmod.power+key.use");
        assertTrue(sight.contains("[action bar] Future Sight"), sight);
        assertTrue(zombie.hasEffect(MobEffects.GLOWING));
        // The chord fired, so releasing Power sends no Temporal Rush as well.
        assertFalse(game.player().hasEffect(MobEffects.SPEED), sight);

        String wind = game.type("key key.compoundvmod.self_heal");
        assertTrue(wind.contains("[action bar] You wind time forward to the next day."), wind);
        // A day is 24000 ticks, so a quotient of 1 means the day time is now in the second day.
        assertEquals(1L, game.level().getDayTime() / 24000L, wind);
    }

    @Test
    void midasGildsWhatTheBareHandStrikesButNotAnArmedBlow() {
        Game game = powered("midas");
        Zombie zombie = zombieAt(game, 2);
        // Slot 1 holds the given ingot, so this strike is armed and must not gild.
        game.type("/give @me minecraft:gold_ingot", "slot 1", "key key.attack");
        assertFalse(zombie.hasEffect(MobEffects.SLOWNESS));

        // Slot 2 is empty, so this strike is bare-handed and slows the zombie.
        game.type("slot 2", "key key.attack");
        assertTrue(zombie.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void midasCrouchedBareHandStrikeLocksTheTargetInGold() {
        Game game = powered("midas");
        Zombie zombie = zombieAt(game, 2);
        // Sneak and attack held together make a crouched bare-hand strike.
        String out = game.type("key key.sneak+key.attack");
        assertTrue(out.contains("[action bar] Aurum lock: 1 targets"), out);
        assertTrue(zombie.hasEffect(MobEffects.WEAKNESS));
        assertTrue(zombie.hasEffect(MobEffects.GLOWING));
    }

    @Test
    void resonancePowerMakesTheMobsItHearsGlow() {
        Game game = powered("resonance");
        Zombie zombie = zombieAt(game, 5);
        String out = game.type(POWER);
        assertTrue(out.contains("[action bar] Echo Sense: 1 heard"), out);
        assertTrue(zombie.hasEffect(MobEffects.GLOWING));
    }

    @Test
    void kineticPunchNeedsMomentumThatAHitBanks() {
        Game game = powered("kinetic");
        Zombie zombie = zombieAt(game, 2);
        // With no momentum banked, the punch is refused, and the message gives the 20 it needs.
        String empty = game.type(POWER);
        assertTrue(empty.contains("[action bar] Need 20 momentum (you have 0)."), empty);

        // Mobs do not swing in the stand-in, so the zombie's hit is dealt here.
        game.player().hurtServer(game.level(), game.player().damageSources().mobAttack(zombie), 10.0F);
        // The 10-damage mob hit above banks momentum, so this press now lands the punch.
        String punch = game.type(POWER);
        assertTrue(zombie.getHealth() < 20.0F, punch);
    }

    @Test
    void weaverPowerTethersTheMobAndItsOwnKeysReachGrappleAndCocoon() {
        Game game = powered("weaver");
        Zombie zombie = zombieAt(game, 5);
        String tether = game.type(POWER);
        assertTrue(tether.contains("[action bar] Tethered"), tether);
        assertTrue(zombie.getHealth() < 20.0F, tether);

        // Both weaver keys reach their handlers. With no silk gathered, each reports its own cost:
        // 30 for grapple and 45 for cocoon.
        String grapple = game.type("key key.compoundvmod.weaver_grapple");
        assertTrue(grapple.contains("Need 30 silk"), grapple);
        String cocoon = game.type("key key.compoundvmod.weaver_cocoon");
        assertTrue(cocoon.contains("Need 45 silk"), cocoon);
    }

    @Test
    void verdantPowerRootsTheMobAndControlPicksThornOvergrowth() {
        Game game = powered("verdant");
        Zombie zombie = zombieAt(game, 5);
        String roots = game.type(POWER);
        assertTrue(roots.contains("[action bar] Roots bind"), roots);
        assertTrue(zombie.hasEffect(MobEffects.SLOWNESS));

        // Holding the raw left-control key with power picks thorn overgrowth, which reports its
        // 50-sap cost.
        String thorns = game.type("tick 1", "key key.compoundvmod.power+LEFT_CONTROL");
        assertTrue(thorns.contains("Need 50 sap"), thorns);
    }

    @Test
    void volatilePowerSendsASulfurSpikeWaveIntoTheMobAhead() {
        Game game = powered("volatile");
        Zombie zombie = zombieAt(game, 3);
        // The ten ticks give the spike wave time to travel three blocks to the zombie.
        String out = game.type(POWER, "tick 10");
        assertTrue(out.contains("[action bar] Sulfur spikes!"), out);
        assertTrue(zombie.getHealth() < 20.0F, out);
    }

    @Test
    void splinterRSplitsACloneAndGCyclesItsCommand() {
        Game game = powered("splinter");
        // Key R splits one clone, so the status shows 2 bodies out of 5.
        String split = game.type("key R", "/compoundv splinter status @me");
        assertTrue(split.contains("bodies=2/5"), split);

        // After six ticks, key G changes the clone command, so the status must no longer read
        // FOLLOW.
        String cycle = game.type("tick 6", "key G", "/compoundv splinter status @me");
        assertFalse(cycle.contains("command=FOLLOW"), cycle);
    }

    @Test
    void vesselSiphonsTheTouchedDummyAndWearsItsPower() {
        Game game = powered("vessel");
        // Spawns a dummy carrying the cryo power as the siphon target.
        game.type("/compoundv vessel dummy cryo");
        String untouched = game.type(POWER);
        assertTrue(untouched.contains("[action bar] You must touch them first."), untouched);

        // The attack touches the dummy first, so the power press siphons it and the player gains
        // the cryo effect.
        String siphon = game.type("key key.attack", POWER);
        assertTrue(game.player().hasEffect(ModEffects.CRYO), siphon);
    }

    @Test
    void gravitonGathersMassFromHitsThenPowerSlamsTheMob() {
        Game game = powered("graviton");
        Zombie zombie = zombieAt(game, 2);
        String empty = game.type(POWER);
        // At 0 mass the slam is refused with its 8-mass cost.
        assertTrue(empty.contains("[action bar] Need 8 mass (you have 0)."), empty);

        // Two bare-hand hits gather enough mass for the slam, which then drops the zombie below
        // 10.
        String slam = game.type("key key.attack", "key key.attack", POWER);
        assertTrue(slam.contains("[action bar] Gravity slam hit 1"), slam);
        assertTrue(zombie.getHealth() < 10.0F, slam);
        assertTrue(zombie.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void phantomPowerShadowStepsAheadAndUseChordSnaresTheMob() {
        Game game = powered("phantom");
        String step = game.type(POWER);
        assertTrue(step.contains("[action bar] Shadow step."), step);
        // The shadow step carries the player from z=0.5 to past z=5.
        assertTrue(game.player().getZ() > 5.0, step + game.player().position());

        // A fresh game keeps the first step's position and state apart from the snare check.
        Game snarer = powered("phantom");
        Zombie zombie = zombieAt(snarer, 5);
        String snare = snarer.type("key key.compoundvmod.power+key.use");
        assertTrue(snare.contains("[action bar] Umbral snare caught 1"), snare);
        assertTrue(zombie.hasEffect(MobEffects.WITHER));
        // The chord is not a plain press, so no shadow step went with it.
        assertEquals(0.5, snarer.player().getZ(), 1e-6);
    }

    @Test
    void neonRushHeldWhenTheGameMenuOpensStopsAndSpendsNoMoreEnergy() {
        Game game = powered("conduit");
        game.type("/setblock 0 63 0 minecraft:stone", "/setblock 0 64 2 minecraft:glowstone",
                "look 0.5 64.5 2.5", "key key.sneak 40");
        // Records the energy banked by the drain, as the baseline the held rush must spend from.
        int drained = NeonPowerHandler.energy(game.player());
        // Holding the dash key for 20 ticks runs the neon rush.
        game.type("hold key.compoundvmod.conduit_dash", "tick 20");
        assertTrue(NeonPowerHandler.energy(game.player()) < drained, "the rush spends energy while held");
        // The dash key is let go while the game menu is open, so the client sees no release.
        String out = game.type("key ESCAPE", "release key.compoundvmod.conduit_dash", "tick 2", "key ESCAPE", "screen");
        // The energy is read after the menu closes. The following 100 ticks must leave it
        // unchanged, showing the rush stopped.
        int energy = NeonPowerHandler.energy(game.player());
        out += game.type("tick 100");
        assertEquals(energy, NeonPowerHandler.energy(game.player()), out);
    }

    @Test
    void gravitonMeteorLaunchesTheClientAndWaitsForTheLanding() {
        Game game = powered("graviton");
        game.type("/setblock 0 63 0 minecraft:stone");
        zombieAt(game, 3);
        // Each hit gathers 6 mass with Mass Hunger; the meteor costs 50.
        for (int i = 0; i < 9; i++) game.type("key key.attack");
        // Nine hits at 6 mass each give 54, just over the meteor's 50; eight would give only 48.
        // Sneak is held only for the chord and released before the two ticks.
        String cast = game.type("hold key.sneak", "key key.compoundvmod.power+key.use", "release key.sneak", "tick 2");
        assertTrue(cast.contains("[action bar] Rising..."), cast);
        // Still on the ground in the cast's tick, the rising player does not detonate yet.
        assertFalse(cast.contains("Meteor impact"), cast);
        // The client player's vertical velocity must be exactly 1.35, the launch given to it.
        assertEquals(1.35, Minecraft.getInstance().player.getDeltaMovement().y, 1e-9, cast);
    }

    @Test
    void conduitCrouchHeldOnAFloorIntoOpenAirDrainsAScreen() {
        Game game = powered("conduit");
        // Sets a floor and a first look, then spawns a signal enderman, drains with 10 ticks of
        // sneak, and removes all endermen before the smoke step.
        game.type("/setblock 0 63 0 minecraft:stone", "look 0.5 65.6 20", "/compoundv conduit spawn signal_enderman",
                "look 0.5 66 3.5", "key key.sneak 10", "/kill @e[type=enderman]");
        // A campfire's smoke switches back to Smoke mode, from which a screen drain always works.
        String smoke = game.type("/setblock 0 64 2 minecraft:campfire", "look 0.5 64.5 2.5", "key key.sneak 10",
                "/setblock 0 64 2 minecraft:air");
        assertTrue(smoke.contains("[action bar] Smoke mode"), smoke);
        // Looking along x toward open air, a 40-tick crouch on the floor drains a screen.
        String out = game.type("look 20 65.6 0.5", "key key.sneak 40");
        assertTrue(out.contains("[action bar] Screen drained."), out);
    }

    @Test
    void conduitCinderShotSteeplyDownAtAZombiesBodyIsNoHeadshot() {
        Game game = powered("conduit");
        Zombie zombie = zombieAt(game, 3.5);
        // The player stands on a platform four blocks above the zombie's feet and aims steeply
        // down at its body. The shot and attack keys are held 2 ticks. Adding 0 karma only prints
        // the current karma.
        String out = game.type("/setblock 0 67 0 minecraft:stone", "/tp 0.5 68 0.5", "look 0.5 65 3.5", "tick 1",
                "key key.compoundvmod.conduit_shot+key.attack 2", "/compoundv conduit karma add 0");
        assertTrue(zombie.isAlive(), out);
        // The zombie is hurt but still alive, so the body hit did not count as a headshot.
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), out);
        assertTrue(out.contains("Karma set to 0"), out);
    }

    @Test
    void inkFormUnderOpenSkyBurnsByDayButNotAtNight() {
        Game game = powered("ink");
        // At time 18000 it is night. The double tap enters ink form, and 60 ticks pass with no
        // burn message and no Weakness.
        String night = game.type("/time set 18000", POWER, POWER, "tick 60");
        assertFalse(night.contains("The Ink burns under the sun"), night);
        assertFalse(game.player().hasEffect(MobEffects.WEAKNESS), night);
        // Time 6000 is day, so within 40 ticks the same open-sky form burns.
        String day = game.type("/time set 6000", "tick 40");
        assertTrue(day.contains("The Ink burns under the sun"), day);
    }

    @Test
    void splinterCloneHealthMergesBackWhenThePlayerLeavesForThePocket() {
        Game game = powered("ink");
        // Ink form comes first, so the splinter power is added on top of it.
        game.type(POWER, POWER, "/effect give @me compoundvmod:splinter 600", "tick 1");
        // The split gives each body 10 health; the hit leaves the player 4 and the clone 10.
        game.type("/compoundv splinter split @me", "/damage @me 6", "key key.compoundvmod.blood_spear");
        // The blood_spear key takes the player into the pocket dimension.
        assertEquals(InkPowerHandler.POCKET_DIMENSION_KEY, game.level().dimension());
        String out = game.type("/compoundv splinter status @me");
        // Health merges back on leaving: the player's 4 plus the clone's 10 gives 14, with one
        // body left of two.
        assertTrue(out.contains("bodies=1/2 biologicalHealth=14.00"), out);
    }
}
