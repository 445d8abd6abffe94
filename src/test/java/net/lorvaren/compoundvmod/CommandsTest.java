/*
 * Drives the mod's server and client commands the way a player types them, then checks both the
 * printed reply and the game state that each command should have changed. Every line goes through
 * Game.type, which swaps @me for the player's name and returns what the launcher printed for those
 * lines alone. Client commands are the exception: their replies are read from the client's chat
 * list through clientChat. Tests aimed at the Conduit or Splinter power first give the player that
 * effect, because those commands read the player's own power state.
 */
package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.entity.SplinterCloneEntity;
import net.lorvaren.compoundvmod.mary.MaryDialogueDeliveryManager;
import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.v.UniversalVSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

/** One test per /compoundv command group and per client command, typed as a player types them. */
class CommandsTest {
    /**
     * JUnit Jupiter builds a new test instance for each test method by default, so each test gets
     * its own Game, with a fresh server and a uniquely numbered player.
     */
    private final Game game = new Game();

    /**
     * Client commands answer in the client chat. The stand-in's ChatComponent prints to System.out rather
     * than to the launcher's stream, so game.type() misses those lines; read the chat the client keeps.
     */
    private String clientChat(String... lines) {
        // The client chat list lives on the Minecraft singleton and outlives each test, so only
        // entries added after this point are taken.
        List<String> chat = Minecraft.getInstance().gui.chat.messages;
        // Recording the size before typing gives the start index of the new messages, assuming new
        // lines are appended at the end of the list.
        int before = chat.size();
        game.type(lines);
        // String.join copies the subList view straight away, so the result does not change if the
        // chat grows later.
        return String.join("\n", chat.subList(before, chat.size()));
    }

    private List<Villager> villagersNearby() {
        // inflate(16) grows the player's box by 16 blocks on every axis, so this finds villagers
        // within about 16 blocks in any direction.
        return game.level().getEntitiesOfClass(Villager.class, game.player().getBoundingBox().inflate(16));
    }

    @Test
    void configShowPrintsTheThreeConfigLines() {
        String out = game.type("/compoundv config show");
        assertTrue(out.contains("Compound V configuration"), out);
        assertTrue(out.contains("content=full_compound_v balance=default"), out);
        assertTrue(out.contains("damage=100% cooldown=100%"), out);
    }

    @Test
    void powerLevelSetRaisesTheLevelAndGrantsShards() {
        // /effect give takes a duration in seconds, so 1000 keeps Conduit active for the whole
        // test.
        game.type("/effect give @me compoundvmod:conduit 1000");
        String out = game.type("/compoundv power level set 3");
        assertTrue(out.contains("Power level set to 3"), out);
        assertEquals(3, PowerProgression.getLevel(game.player()));
        // Four shards at level 3 means two levels were gained at two shards each, so the player
        // started at level 1.
        assertEquals(4, PowerProgression.getShards(game.player(), ModEffects.CONDUIT)); // two per level gained
    }

    @Test
    void conduitKarmaSetStoresKarmaAndReportsItsRank() {
        game.type("/effect give @me compoundvmod:conduit 1000");
        String out = game.type("/compoundv conduit karma set 600");
        assertTrue(out.contains("Karma set to 600 (Champion)"), out);
        // Besides the reply, the stored karma is read back, so the number is checked as well as
        // the text.
        assertEquals(600, ConduitPowerHandler.karma(game.player()));
    }

    @Test
    void vInjectOnThePlayerGrantsAPermanentPower() {
        String out = game.type("/compoundv v inject @s");
        assertTrue(out.contains("Injected " + game.name), out);
        assertNotNull(ModPowers.currentPermanentPower(game.player()));
        assertTrue(UniversalVSystem.data(game.player()).isPresent());
        // The inspect reply must include an outcome field, which shows that the injection left
        // data the inspect subcommand can read.
        assertTrue(game.type("/compoundv v inspect @s").contains("outcome="));
    }

    @Test
    void vesselDummySpawnsAPoweredVillagerAndClearRemovesIt() {
        String out = game.type("/compoundv vessel dummy heat_vision");
        // The reply uses the display name, so the id heat_vision is expected to appear as "Heat
        // Vision".
        assertTrue(out.contains("Heat Vision"), out);
        List<Villager> dummies = villagersNearby();
        // The level is fresh for each test, so exactly one villager shows that the command spawned
        // one dummy and nothing else was near.
        assertEquals(1, dummies.size());
        assertTrue(dummies.getFirst().hasEffect(ModEffects.HEAT_VISION));
        assertTrue(dummies.getFirst().getZ() > game.player().getZ() + 3); // in front of the player, looking south

        game.type("/compoundv vessel dummy clear");
        // Clearing must leave no villagers within the 16-block search, which proves the dummy was
        // removed rather than only stripped of its effect.
        assertTrue(villagersNearby().isEmpty());
    }

    @Test
    void splinterSplitAddsABodyThatStatusCounts() {
        game.type("/effect give @me compoundvmod:splinter 1000");
        // Both lines are typed in one call and their output is joined, so the status reply is
        // checked after the split has run.
        String out = game.type("/compoundv splinter split @s", "/compoundv splinter status @s");
        // "bodies=2/" counts the player plus one clone; the maximum after the slash is left
        // unchecked.
        assertTrue(out.contains("bodies=2/"), out);
        assertEquals(1, game.level().getEntitiesOfClass(SplinterCloneEntity.class,
                game.player().getBoundingBox().inflate(8)).size());
    }

    @Test
    void maryStartQueuesTheFirstEncounterDialogue() {
        String out = game.type("/compoundv mary start");
        assertTrue(out.contains("Started Bloody Mary dialogue 'mary.story.intro.first_encounter'"), out);
        // The dialogue counts as outstanding right after the start, before any client has played
        // it.
        assertTrue(MaryDialogueDeliveryManager.hasOutstanding(game.player()));
    }

    @Test
    void unknownSubcommandFailsWithTheGroupsOnOffer() {
        String out = game.type("/compoundv bogus");
        assertTrue(out.contains("Unknown argument 'bogus'"), out);
        // All seven command classes merge their branches under the one root.
        for (String group : List.of("mary", "conduit", "power", "v", "vessel", "splinter", "config")) {
            // Each group name must appear in the failure text, which lists what the root offers.
            assertTrue(out.contains(group), group + " missing from: " + out);
        }
    }

    @Test
    void vfxClientCommandTogglesTheDiagnosticsOverlay() {
        // The two calls toggle the same flag, so the first must enable the overlay and the second
        // must disable it.
        String on = clientChat("/compoundv-vfx heatvision");
        String off = clientChat("/compoundv-vfx heatvision");
        assertTrue(on.contains("Power VFX diagnostics enabled (beams)"), on);
        assertTrue(off.contains("Power VFX diagnostics disabled"), off);
    }

    @Test
    void karmaHudTestClientCommandPreviewsTheRankCard() {
        game.type("/effect give @me compoundvmod:conduit 1000");
        // The card lands about 21 ticks after the change (KarmaRankTransition.impactTick).
        String out = game.type("/conduitkarmahudtest guardian", "tick 26", "hud");
        assertTrue(out.contains("RANK UP · GUARDIAN"), out);
        assertEquals(0, ConduitPowerHandler.karma(game.player())); // a preview only

        // This error is a client-side reply, so it is read from client chat rather than from the
        // launcher output.
        String unknown = clientChat("/conduitkarmahudtest bogus");
        assertTrue(unknown.contains("Unknown karma rank: bogus"), unknown);
    }

    @Test
    void karmaHudTestPreviewsTheRankCardWithoutConduit() {
        // There is no Conduit effect here, so the preview card must render for a player who does
        // not have the power.
        String out = game.type("/conduitkarmahudtest guardian", "tick 26", "hud");
        assertTrue(out.contains("RANK UP · GUARDIAN"), out);
    }
}
