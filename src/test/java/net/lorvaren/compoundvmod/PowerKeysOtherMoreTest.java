package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvaren.compoundvmod.blood.BloodPathHandler;
import net.lorvaren.compoundvmod.blood.SwarmFlight;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The Blood Path keys of BloodPathClient (veins, heartsight, hunt, swarm). A blood-path player is made the
 * way the game makes one: a Vein of Blood drunk at night awakens the curse, and Mary's first encounter
 * (started by /compoundv mary start) introduces her once its dialogue has played out on the client.
 */
class PowerKeysOtherMoreTest {
    /** A player awakened by drinking a Vein of Blood at night. */
    private static Game awakened() {
        Game game = new Game();
        game.type("tick 1", "/time set 13000", "/give @me compoundvmod:vein_of_blood", "slot 1", "key key.use 34");
        assertTrue(BloodPathHandler.state(game.player()).awakened());
        return game;
    }

    @Test
    void bloodPathKeysDoNothingBeforeMaryIsMet() {
        Game game = awakened();
        game.type("/summon zombie 0.5 64 5");
        int blood = BloodPathHandler.blood(game.player());
        String out = game.type("key key.compoundvmod.heartsight", "key key.compoundvmod.blood_hunt",
                "key key.compoundvmod.sanguine_swarm 3", "key key.compoundvmod.blood_path_veins", "screen");
        assertEquals(blood, BloodPathHandler.blood(game.player()), out);
        assertFalse(game.player().isInvisible(), out);
        assertTrue(out.contains("[screen] none"), out);
    }

    /** An awakened player whom Mary's first encounter has introduced. */
    private static Game introduced() throws InterruptedException {
        Game game = awakened();
        game.type("/compoundv mary start");
        // The first encounter plays on the client's wall clock (8.4 s); the HUD samples it and the client
        // acknowledges it when it ends.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!BloodPathHandler.state(game.player()).maryIntroduced() && System.currentTimeMillis() < deadline) {
            game.type("hud", "tick 1");
            Thread.sleep(100);
        }
        assertTrue(BloodPathHandler.state(game.player()).maryIntroduced());
        return game;
    }

    @Test
    void aBiteOnABloodlessSkeletonIsRefusedWhileOneOnACowFeeds() throws InterruptedException {
        Game game = introduced();
        game.type("/compoundv mary veins open hunger.bite", "/summon skeleton 0.5 64 2", "/summon cow 2.5 64 0.5", "tick 1");
        int blood = BloodPathHandler.blood(game.player());
        String skeleton = game.type("key key.sneak+key.use", "/compoundv mary hunger get");
        assertTrue(skeleton.contains("Blood (debug): " + blood + "/100"), skeleton);

        String cow = game.type("look 2.5 64.7 0.5", "key key.sneak+key.use");
        assertTrue(BloodPathHandler.blood(game.player()) > blood, cow);
    }

    @Test
    void bloodPathKeysActOnceMaryIsMetAndTheirVeinsAreOpen() throws InterruptedException {
        Game game = introduced();
        game.type("/compoundv mary veins open heart.heartsight", "/compoundv mary veins open crimson.red_thread",
                "/compoundv mary veins open hunger.sanguine_swarm", "/summon zombie 0.5 64 5", "tick 1");

        String veins = game.type("key key.compoundvmod.blood_path_veins", "screen");
        assertTrue(veins.contains("[screen] BloodVeinsScreen"), veins);
        Minecraft.getInstance().gui.setScreen(null);

        int blood = BloodPathHandler.blood(game.player());
        String heartsight = game.type("key key.compoundvmod.heartsight");
        assertTrue(heartsight.contains("[action bar] No bleeding hearts nearby."), heartsight);
        assertTrue(BloodPathHandler.blood(game.player()) < blood, heartsight);

        blood = BloodPathHandler.blood(game.player());
        String hunt = game.type("key key.compoundvmod.blood_hunt");
        assertTrue(BloodPathHandler.state(game.player()).memory().remembers("crimson.red_thread.bound"), hunt);
        assertTrue(BloodPathHandler.blood(game.player()) < blood, hunt);

        String swarm = game.type("key key.compoundvmod.sanguine_swarm 3");
        assertTrue(BloodPathHandler.sanguineSwarmActive(game.player()), swarm);
        assertTrue(game.player().isInvisible() && game.player().isNoGravity(), swarm);
    }

    /**
     * The stand-in host moves no one, so the test sets the collision flag that the host's blocked move
     * would set, between the swarm's ticks.
     */
    @Test
    void aSlowSwarmPressedAgainstAWallIsSlowedInsteadOfStriking() {
        Game game = new Game();
        game.type("/setblock 0 64 1 minecraft:stone", "look 0.5 65.62 5");
        ServerPlayer player = game.player();
        SwarmFlight flight = new SwarmFlight(Vec3.ZERO, player.getLookAngle());
        for (int tick = 0; tick < 40; tick++) {
            flight.tick(player, 0.82);
            player.horizontalCollision = true;
            flight.move(player);
        }
        assertNotEquals(SwarmFlight.Mode.IMPACT, flight.mode());
        assertTrue(player.getDeltaMovement().length() < 0.42, player.getDeltaMovement().toString());
    }
}
