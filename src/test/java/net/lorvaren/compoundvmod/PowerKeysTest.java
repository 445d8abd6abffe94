package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvaren.compoundvmod.power.BloodControlPowerHandler;
import net.lorvaren.compoundvmod.power.HeatVisionPowerHandler;
import net.lorvaren.compoundvmod.power.InkPowerHandler;
import net.lorvaren.compoundvmod.power.TermitePowerHandler;
import net.lorvaren.compoundvmod.power.homelander.HomelanderGrabController;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * Each power activated as a player does it: the power is given, its key (or chord) is held, the client tick sends
 * the power's payload and the server receiver runs the handler, whose result is asserted. The first client tick
 * with a new player ignores a key already held (a fresh input context), so every game ticks once before keys.
 */
class PowerKeysTest {
    /**
     * Only the key's name; tests join it to others with "+" into chords.
     */
    static final String POWER = "key.compoundvmod.power";

    /** A fresh game whose player has the power for 600 seconds, past its first client tick. */
    static Game powered(String id) {
        Game game = new Game();
        String out = game.type("/effect give @me compoundvmod:" + id + " 600", "tick 1");
        // A mistyped power id fails here, before any key is pressed.
        assertTrue(out.contains("Applied effect compoundvmod:" + id), out);
        return game;
    }

    /** A zombie 3.5 blocks south of the player, who looks at its middle. */
    static LivingEntity zombieAhead(Game game) {
        return mobAhead(game, "zombie");
    }

    /** A mob of the type 3.5 blocks south of the player, who looks at it. */
    static LivingEntity mobAhead(Game game, String type) {
        // 0.5 64 4 is 3.5 blocks south of the player at z 0.5, and y 65 is about the zombie's
        // middle.
        game.type("/summon " + type + " 0.5 64 4", "look 0.5 65 4");
        // The box holds only the summoned mob, and the filter also keeps the player out. get(0)
        // throws if nothing was summoned.
        return game.level().getEntitiesOfClass(LivingEntity.class, new AABB(-2, 62, 2, 3, 68, 6),
                e -> e != game.player()).get(0);
    }

    @Test
    void heatVisionAndGoldenHeatVisionBurnTheLookedAtZombie() {
        // Each power runs in its own fresh game.
        for (String id : new String[] {"heat_vision", "golden_heat_vision"}) {
            Game game = powered(id);
            LivingEntity zombie = zombieAhead(game);
            game.type("key " + POWER + "+key.use 40");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), id + ": zombie at " + zombie.getHealth());
        }
    }

    @Test
    void suppressedPlayersHeatVisionDoesNotStart() {
        Game game = powered("heat_vision");
        // The Veil Sigil suppresses a player with an expressed power for 200 ticks.
        String out = game.type("/give @me compoundvmod:veil_sigil", "key key.use");
        assertTrue(out.contains("Your powers have been suppressed."), out);
        LivingEntity zombie = zombieAhead(game);
        out = game.type("key " + POWER + "+key.use 40");
        // Suppressed, the beam never starts, so the zombie keeps full health.
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        assertFalse(HeatVisionPowerHandler.isActive(game.player()));
        assertTrue(out.contains("Your powers are suppressed."), out);
    }

    @Test
    void submergedPlayersHeatVisionDoesNotStart() {
        Game game = powered("heat_vision");
        // Water in the player's own block submerges it before the zombie is summoned.
        game.level().setBlock(new BlockPos(0, 64, 0), Blocks.WATER.defaultBlockState(), 3);
        LivingEntity zombie = zombieAhead(game);
        game.type("key " + POWER + "+key.use 40");
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
    }

    @Test
    void telekinesisSneakPowerUseShockwavePushesAway() {
        Game game = powered("telekinesis");
        LivingEntity zombie = zombieAhead(game);
        // A push away from the player is positive z, toward the zombie's side.
        game.type("key key.sneak+" + POWER + "+key.use 2");
        assertTrue(zombie.getDeltaMovement().z > 0.0, "zombie movement " + zombie.getDeltaMovement());
    }

    @Test
    void speedsterPowerWithForwardBoostsForward() {
        Game game = powered("speedster");
        // Boost speed is only applied with ground close below.
        game.level().setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        // The release the client reports for a new player starts the 10-tick boost toggle lockout; wait it out.
        game.type("tick 10", "key " + POWER + "+key.forward 5");
        // Only a boost drives forward speed past 0.5 in five ticks.
        assertTrue(game.player().getDeltaMovement().z > 0.5, "movement " + game.player().getDeltaMovement());
    }

    @Test
    void regenarationHealsWhileHeldAndPowerUseSealsWounds() {
        Game game = powered("regenaration");
        // Health starts at 12, so 21 ticks of holding must add at least 2.
        game.player().setHealth(12.0F);
        game.type("key " + POWER + " 21");
        assertTrue(game.player().getHealth() >= 14.0F, "health " + game.player().getHealth());

        // One tick lets the poison apply before the chord.
        game.type("/effect give @me minecraft:poison 30", "tick 1");
        assertTrue(game.player().hasEffect(MobEffects.POISON));
        game.type("key " + POWER + "+key.use 1");
        assertFalse(game.player().hasEffect(MobEffects.POISON));
        assertTrue(game.player().hasEffect(MobEffects.RESISTANCE));
    }

    @Test
    void telekinesisPowerUseGrabsTheLookedAtZombie() {
        Game game = powered("telekinesis");
        LivingEntity zombie = zombieAhead(game);
        game.type("key " + POWER + "+key.use 5");
        // The held target is pulled toward a point 3 blocks in front of the eyes, that is toward the player.
        assertTrue(zombie.getDeltaMovement().z < 0.0, "zombie movement " + zombie.getDeltaMovement());
    }

    @Test
    void telepathBLocksTheLookedAtMindAndRCyclesTheSuggestionMode() {
        Game game = powered("telepath");
        LivingEntity zombie = zombieAhead(game);
        // Telepath uses the blood_sense key to lock a mind and blood_spear to cycle the mode.
        String out = game.type("key key.compoundvmod.blood_sense");
        assertTrue(out.contains("Mind locked"), out);
        assertTrue(zombie.hasEffect(MobEffects.SLOWNESS));
        out = game.type("key key.compoundvmod.blood_spear");
        assertTrue(out.contains("Suggestion mode:"), out);
    }

    @Test
    void radioactiveTapPunchesAndPowerUsePulses() {
        Game game = powered("radioactive");
        LivingEntity zombie = zombieAhead(game);
        String out = game.type("key " + POWER);
        assertTrue(out.contains("Radioactive punch"), out);
        // Health after the punch, so the pulse's damage is measured from here.
        float afterPunch = zombie.getHealth();
        assertTrue(afterPunch < zombie.getMaxHealth());
        // Past the zombie's hurt cooldown, so the pulse's damage lands.
        out = game.type("tick 10", "key " + POWER + "+key.use");
        assertTrue(out.contains("Radiation pulse hit 1"), out);
        assertTrue(zombie.getHealth() < afterPunch);
    }

    @Test
    void stormfrontTapCastsABoltButALongHoldDoesNot() {
        Game game = powered("stormfront");
        LivingEntity zombie = zombieAhead(game);
        // Held past the 6-tick tap window, the press is no longer a tap and nothing is sent on release.
        String out = game.type("key " + POWER + " 10");
        assertFalse(out.contains("Lightning bolt"), out);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        // Two ticks is inside the tap window, so the release casts the bolt.
        out = game.type("key " + POWER + " 2");
        assertTrue(out.contains("Lightning bolt hit"), out);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void stormfrontRawBAndRKeysBurstAndDash() {
        Game game = powered("stormfront");
        zombieAhead(game);
        // Raw B and R presses, not bound keys, reach burst and dash.
        String out = game.type("key B");
        assertTrue(out.contains("Static burst hit 1"), out);
        out = game.type("key R");
        assertTrue(out.contains("Electric dash"), out);
        assertTrue(game.player().getDeltaMovement().z > 1.0, "movement " + game.player().getDeltaMovement());
    }

    @Test
    void homelanderCGrabsAndHStrikesTheHeldZombie() {
        Game game = powered("homelander");
        LivingEntity zombie = zombieAhead(game);
        game.type("key key.compoundvmod.homelander_grab");
        assertTrue(HomelanderGrabController.holding(game.player()));
        // With the zombie held, H strikes it directly.
        game.type("key key.compoundvmod.self_heal");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "zombie at " + zombie.getHealth());
    }

    @Test
    void hughiePowerUseBlinksForwardOntoFloor() {
        Game game = powered("hughie_teleport");
        // The blink only lands on a safe spot: floor below, room for the body.
        for (int z = -2; z <= 24; z++) {
            for (int x = -2; x <= 2; x++) {
                game.level().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        String out = game.type("key " + POWER + "+key.use");
        assertTrue(out.contains("Blink!"), out);
        assertTrue(game.player().getZ() > 3.0, "z " + game.player().getZ());
        // The blink leaves Nausea.
        assertTrue(game.player().hasEffect(MobEffects.NAUSEA));
    }

    @Test
    void termiteTapShrinksAndTapAgainRestores() {
        Game game = powered("termite");
        String out = game.type("key " + POWER);
        assertTrue(out.contains("You shrink to insect size."), out);
        assertTrue(TermitePowerHandler.isMicro(game.player()));
        out = game.type("key " + POWER);
        assertTrue(out.contains("You return to normal size."), out);
        assertFalse(TermitePowerHandler.isMicro(game.player()));
    }

    @Test
    void bloodControlTapTogglesTheStanceInWhichUseGripsTheLookedAtCow() {
        Game game = powered("blood_control");
        // Undead have no blood, so the grip needs a living cow.
        LivingEntity cow = mobAhead(game, "cow");
        game.type("key " + POWER);
        assertTrue(BloodControlPowerHandler.isActive(game.player()));
        // Use held 5 ticks in the stance grips the cow and slows it.
        game.type("key key.use 5");
        assertTrue(cow.hasEffect(MobEffects.SLOWNESS));
        game.type("key " + POWER);
        assertFalse(BloodControlPowerHandler.isActive(game.player()));
    }

    @Test
    void waterLifePowerJumpDashesOnlyInWater() {
        Game game = powered("water_life");
        game.type("key " + POWER + "+key.jump");
        // Out of water the chord does nothing, so velocity stays exactly 0.
        assertEquals(0.0, game.player().getDeltaMovement().length(), 1e-9);
        game.level().setBlock(new BlockPos(0, 64, 0), Blocks.WATER.defaultBlockState(), 3);
        game.type("key " + POWER + "+key.jump");
        assertTrue(game.player().getDeltaMovement().z > 2.0, "movement " + game.player().getDeltaMovement());
    }

    @Test
    void flightNeedsADoubleTap() {
        Game game = powered("flight");
        game.type("key " + POWER, "tick 10");
        assertFalse(game.player().getAbilities().flying);
        // Two presses in consecutive steps make the double tap.
        game.type("key " + POWER, "key " + POWER);
        assertTrue(game.player().getAbilities().flying);
    }

    @Test
    void inkDoubleTapTakesInkFormAndPowerUseSinksTheLookedAtZombie() {
        Game game = powered("ink");
        String out = game.type("key " + POWER, "key " + POWER);
        assertTrue(InkPowerHandler.isInkForm(game.player()));
        assertTrue(out.contains("Ink Form:"), out);
        LivingEntity zombie = zombieAhead(game);
        out = game.type("key " + POWER + "+key.use");
        assertTrue(out.contains("Sinking..."), out);
        // Once sunk, the target is held in the pocket dimension.
        out = game.type("tick 200");
        assertTrue(out.contains("Target trapped in the Pocket Dimension"), out);
        // The zombie itself has changed dimension.
        assertEquals(InkPowerHandler.POCKET_DIMENSION_KEY, zombie.level().dimension());
    }

    @Test
    void bloodControlMarkFromADrainLastsItsTwoHundredTicksWithEveryLevelTicking() {
        Game game = powered("blood_control");
        mobAhead(game, "cow");
        game.type("key " + POWER);
        // The grip drains once after 20 ticks, which marks the cow.
        assertTrue(game.type("key key.use 25").contains("Mark I "));
        // About 105 ticks after the mark, still inside its 200.
        game.type("tick 100");
        String out = game.type("key key.use");
        assertTrue(out.contains("Mark I "), out);
    }

    @Test
    void regenarationSecondChanceWaitsForAHitThatKills() {
        Game game = powered("regenaration");
        // Resistance III takes 60% off, so 25 damage leaves 10 health and keeps the second chance.
        game.type("/effect give @me minecraft:resistance 60 2", "/damage @me 25");
        // Resistance III takes 60% off: 25 x 0.4 = 10, leaving 20 - 10 = 10 health.
        assertEquals(10.0F, game.player().getHealth(), 1e-4F);
        game.type("tick 30", "/damage @me 100");
        // The second chance is spent only on the lethal hit and leaves 1 health.
        assertEquals(1.0F, game.player().getHealth(), 1e-4F);
    }

    @Test
    void telepathReincarnationStaysSpentThroughASuppression() {
        Game game = powered("telepath");
        // Two zombies are placed nearby as bodies the mind can jump into.
        game.type("/summon zombie 0.5 64 4", "/summon zombie 0.5 64 -4");
        String out = game.type("/damage @me 100");
        assertTrue(out.contains("Your mind jumps into a new body."), out);
        // The Veil Sigil suppresses for 200 ticks, well inside the 1200-tick reset.
        game.type("/give @me compoundvmod:veil_sigil", "key key.use", "tick 210");
        out = game.type("/damage @me 100");
        // Still inside the reset, the second death finds reincarnation spent.
        assertFalse(out.contains("Your mind jumps into a new body."), out);
        assertTrue(game.player().isDeadOrDying());
    }
}
