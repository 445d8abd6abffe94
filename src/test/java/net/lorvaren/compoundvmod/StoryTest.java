/*
 * Plays the Blood Path and the Veiled Witness story through a Game and the client's screen. The
 * tests drink the Vein, run Mary's first encounter on the wall clock, and take a communion task
 * from a witness. They then fill that task at the offering bowl and claim it through the screen's
 * drawn action button, or send stale and incomplete claims. Other tests provoke the witness's
 * judgement and check the altar's refusals. Bond counters are read from the player's attachment,
 * and the client screen is cleared around every test because it is shared between Games.
 */
package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.blood.BloodPathHandler;
import net.lorvaren.compoundvmod.blood.BloodPathState;
import net.lorvaren.compoundvmod.block.ModBlocks;
import net.lorvaren.compoundvmod.client.screen.WhisperCommunionScreen;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessAttachments;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessBond;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessEntity;
import net.lorvaren.compoundvmod.item.ModItems;
import net.lorvaren.compoundvmod.network.CultActionPayload;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.power.PowerSuppressionHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Blood Path and Mary, the Whisper Communion and its tasks, the witness's judgement and the altar. */
class StoryTest {
    /**
     * The offering bowl's position; tests aim at its centre with "look 2.5 64.5 2.5".
     */
    private static final BlockPos BOWL = new BlockPos(2, 64, 2);

    /** The client (and its open screen) outlives a Game, so no communion screen is carried into or out of a test. */
    @BeforeEach
    @AfterEach
    void closeScreen() {
        // Runs both before and after each test, so a screen left by a failed test cannot reach the
        // next one.
        Minecraft.getInstance().gui.setScreen(null);
    }

    /**
     * Empties index 0 so the Vein lands in the selected slot, and returns the printed output so
     * refusals can be checked.
     */
    private static String drinkVein(Game game) {
        game.player().getInventory().setItem(0, ItemStack.EMPTY);
        return game.type("/give @me compoundvmod:vein_of_blood", "slot 1", "key key.use 40");
    }

    /**
     * Fails the test unless exactly one living witness is within 8 blocks, so a stray or duplicate
     * witness is caught rather than picked at random.
     */
    private static VeiledWitnessEntity summonWitness(Game game) {
        game.type("/summon compoundvmod:veiled_witness 0.5 64 3");
        List<VeiledWitnessEntity> witnesses = game.level().getEntitiesOfClass(VeiledWitnessEntity.class,
                game.player().getBoundingBox().inflate(8.0D), VeiledWitnessEntity::isAlive);
        assertEquals(1, witnesses.size());
        return witnesses.getFirst();
    }

    /**
     * Falls back to VeiledWitnessBond.EMPTY when nothing is attached, so the tests can read
     * counters as zero before any communion.
     */
    private static VeiledWitnessBond bond(Game game) {
        return game.player().getAttachedOrElse(VeiledWitnessAttachments.BOND, VeiledWitnessBond.EMPTY);
    }

    /**
     * Presses the communion's action button. The screen draws it itself (no Button widget), so the
     * launcher's `click` cannot reach it: the click goes to the screen at the button's centre.
     */
    private static void pressCommunionAction() {
        Screen screen = Minecraft.getInstance().gui.screen();
        assertInstanceOf(WhisperCommunionScreen.class, screen);
        // Panel width is clamped to 120..470 with an 8-pixel margin on each side. For example, a
        // 480x270 screen gives panelW 464 and panelH 258 (292 capped by 270 - 12).
        int panelW = Math.max(120, Math.min(470, screen.width - 16));
        int panelH = Math.max(150, Math.min(292, screen.height - 12));
        int actionW = Math.min(204, panelW - 40);
        // Continuing that example: actionW is min(204, 424) = 204, so x = (16 / 2) + 464 - 14 -
        // 102 = 356.0 and y = (12 / 2) + 258 - 20 = 244. The halved offsets use integer division.
        double x = (screen.width - panelW) / 2 + panelW - 14 - actionW / 2.0;
        double y = (screen.height - panelH) / 2 + panelH - 20;
        // Button 0 is the left mouse button; false marks the click as not a double click.
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    @Test
    void veinOfBloodAwakensTheBloodPathAtNight() {
        Game game = new Game();
        // A night time, since the morning is refused (see the next test).
        game.type("/time set 13000");
        drinkVein(game);
        assertTrue(BloodPathHandler.state(game.player()).awakened());
        assertTrue(BloodPathHandler.rejectsCompoundV(game.player()), "the curse is bound");
        assertFalse(BloodPathHandler.curseActive(game.player()), "it waits for Mary's first encounter");
        // Only a successful drink consumes the Vein; the refused cases below keep it.
        assertTrue(game.player().getInventory().getItem(0).isEmpty(), "the vein is drunk");
    }

    @Test
    void veinOfBloodRefusesTheMorningAndAVUser() {
        Game game = new Game();
        // A morning time, which the Vein refuses with an action-bar message.
        game.type("/time set 1000");
        String out = drinkVein(game);
        assertTrue(out.contains("[action bar] The Vein will not wake in the morning. Wait for night."), out);

        game.type("/time set 13000");
        // The time is now night, so the second refusal can only come from the player already
        // holding a V power.
        ModPowers.giveCryoPower(game.player());
        out = drinkVein(game);
        assertTrue(out.contains("[action bar] Your blood already carries V. The Vein refuses you."), out);
        assertFalse(BloodPathHandler.state(game.player()).awakened());
        assertTrue(game.player().getInventory().getItem(0).is(ModItems.VEIN_OF_BLOOD), "a refused vein is kept");
    }

    /** Mary's voice runs on the wall clock (8.4 s for the first encounter), so this test waits for it. */
    @Test
    void maryStartPlaysTheFirstEncounterAndItsEndIntroducesMary() throws InterruptedException {
        Game game = new Game();
        game.type("/time set 13000");
        drinkVein(game);

        String out = game.type("/compoundv mary start", "tick 1");
        // The start is timed after the command and its tick, and the wait below is measured from
        // here.
        long started = System.nanoTime();
        assertTrue(out.contains("Started Bloody Mary dialogue 'mary.story.intro.first_encounter'"), out);
        assertTrue(BloodPathHandler.state(game.player()).dialoguePending(BloodPathState.FIRST_ENCOUNTER));
        // A short pause so the first subtitle has time to appear in the HUD.
        Thread.sleep(300);
        out = game.type("hud");
        assertTrue(out.contains("Someone finally answered the"), "the first subtitle shows: " + out);

        // Waits out the rest of 8.7 s: 0.3 s past the 8.4 s voice. For example, if 1,200 ms have
        // passed it sleeps 7,500 ms. The max(0, ...) covers a run that is already past the mark.
        Thread.sleep(Math.max(0, 8_700 - (System.nanoTime() - started) / 1_000_000));
        // The tick after the voice ends is what marks Mary as introduced and activates the curse.
        game.type("tick 1");
        assertTrue(BloodPathHandler.state(game.player()).maryIntroduced());
        assertTrue(BloodPathHandler.curseActive(game.player()));
    }

    @Test
    void maryDialogueRejectsAnUnknownId() {
        Game game = new Game();
        String out = game.type("/compoundv mary dialogue no_such_line");
        assertTrue(out.contains("Unknown Bloody Mary dialogue: no_such_line"), out);
    }

    @Test
    void communionGivesATaskThatTheBowlFillsAndTheClaimRewards() {
        Game game = new Game();
        // The bowl is placed first, so the task handed out can be filled later in the same test.
        game.level().setBlock(BOWL, ModBlocks.VEILED_OFFERING_BOWL.defaultBlockState(), 3);
        summonWitness(game);
        // Aims one block above the witness's feet at 0.5 64 3, so use reaches the witness and
        // opens the communion screen.
        String out = game.type("look 0.5 65.5 3", "key key.use", "screen", "hud");
        assertTrue(out.contains("[screen] WhisperCommunionScreen: Whisper Communion"), out);
        assertTrue(out.contains("[hud] Receive the whisper"), out);

        pressCommunionAction();
        // One tick lets the server handle the button's request before the bond is read.
        out = game.type("tick 1", "hud");
        assertTrue(out.contains("A new request has entered your blood."), out);
        assertEquals("resonant_tithe", bond(game).activeTaskId());

        // Closes the screen so the following look and use act on the world rather than on the
        // communion screen.
        Minecraft.getInstance().gui.setScreen(null);
        // Three shards and three uses on the bowl bring the task's progress to 3, and the output
        // then reports it full.
        out = game.type("/give @me minecraft:amethyst_shard 3", "look 2.5 64.5 2.5",
                "key key.use", "key key.use", "key key.use");
        assertTrue(out.contains("The request is full. Return to a Witness."), out);
        assertEquals(3, bond(game).taskProgress());

        out = game.type("look 0.5 65.5 3", "key key.use", "hud");
        assertTrue(out.contains("[hud] Seal the request"), out);
        // The second press on the same button now seals the task, because the hud shows that
        // action.
        pressCommunionAction();
        game.type("tick 1");
        assertEquals(1, bond(game).completedTasks());
        assertFalse(bond(game).hasActiveTask());
        // The reward lands in index 0, which the three shards have emptied.
        assertTrue(game.player().getInventory().getItem(0).is(ModItems.VOUGHT_RESEARCH_NOTE), "the task's reward");
    }

    @Test
    void communionRefusesAStaleOrIncompleteClaim() {
        Game game = new Game();
        VeiledWitnessEntity witness = summonWitness(game);
        game.type("look 0.5 65.5 3", "key key.use");
        pressCommunionAction();
        game.type("tick 1");
        // The nonce identifies the current task; claims below are sent straight over the network,
        // bypassing the screen.
        long nonce = bond(game).taskNonce();

        // A nonce one off the current one is treated as stale and refused with its own message.
        ClientPlayNetworking.send(new CultActionPayload(1, witness.getId(), nonce + 1));
        String out = game.type("hud");
        assertTrue(out.contains("The request no longer recognizes that answer."), out);

        // The correct nonce still fails, because the task has no offering yet, and the bond keeps
        // the task open.
        ClientPlayNetworking.send(new CultActionPayload(1, witness.getId(), nonce));
        out = game.type("hud");
        assertTrue(out.contains("The offering is incomplete."), out);
        assertEquals(0, bond(game).completedTasks());
        assertTrue(bond(game).hasActiveTask());
    }

    @Test
    void hittingTheWitnessTurnsItsJudgementOnTheAttacker() {
        Game game = new Game();
        VeiledWitnessEntity witness = summonWitness(game);
        // A single hit turns the witness to JUDGING, and its answer both damages and suppresses
        // the attacker.
        String out = game.type("look 0.5 65.5 3", "key key.attack");
        assertTrue(out.contains("[action bar] The Witness remembers your betrayal."), out);
        assertEquals(VeiledWitnessEntity.JUDGING, witness.getMood());
        // The judging witness answers with a verdict pulse: it hurts and suppresses the attacker.
        assertTrue(game.player().getHealth() < game.player().getMaxHealth(), "health " + game.player().getHealth());
        assertTrue(PowerSuppressionHandler.isSuppressed(game.player()));
    }

    @Test
    void theWitnessWatchingAPoweredPlayerMutesThePower() {
        Game game = new Game();
        ModPowers.giveCryoPower(game.player());
        // Summoned at z 8, farther away than in the other tests, so the search box is widened to
        // 12 blocks.
        game.type("/summon compoundvmod:veiled_witness 0.5 64 8");
        VeiledWitnessEntity witness = game.level().getEntitiesOfClass(VeiledWitnessEntity.class,
                game.player().getBoundingBox().inflate(12.0D), VeiledWitnessEntity::isAlive).getFirst();
        // Judgement climbs one a tick while listening; at 80 the witness manifests and mutes the power for a while.
        game.type("tick 60");
        assertEquals(VeiledWitnessEntity.LISTENING, witness.getMood());
        assertFalse(PowerSuppressionHandler.isSuppressed(game.player()));
        // 60 + 25 = 85 ticks passes 80, so the power is now suppressed.
        game.type("tick 25");
        assertTrue(PowerSuppressionHandler.isSuppressed(game.player()));
    }

    @Test
    void theAltarNeedsAWitnessAndThreeVersesBeforeAVStain() {
        Game game = new Game();
        game.level().setBlock(BOWL, ModBlocks.VEILED_OFFERING_BOWL.defaultBlockState(), 3);
        // With no witness summoned yet, the bowl does not take the shard, and favor stays 0.
        game.type("/give @me minecraft:amethyst_shard", "slot 1", "look 2.5 64.5 2.5", "key key.use");
        assertEquals(1, game.player().getInventory().getItem(0).getCount(), "no witness takes the offering");
        assertEquals(0, bond(game).favor());

        summonWitness(game);
        // The V sample is put straight into index 0, replacing the shard that the bowl refused.
        game.player().getInventory().setItem(0, new ItemStack(ModItems.V_SAMPLE));
        String out = game.type("key key.use");
        // Zero of the three verses have been given, so the V stain is refused even though a
        // witness is present.
        assertTrue(out.contains("[action bar] The Chorus needs more verses first (0/3)."), out);
        assertTrue(game.player().getInventory().getItem(0).is(ModItems.V_SAMPLE), "the V stain is not taken");
        assertEquals(0, bond(game).favor());
    }
}
