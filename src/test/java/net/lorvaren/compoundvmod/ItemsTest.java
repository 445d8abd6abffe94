/*
 * Checks the mod's usable items by handing them to a fresh player and pressing the use key, then
 * reading the prefixed [action bar] and [chat] output along with the power, suppression and
 * inventory state. Each test builds its own Game, so power effects, cooldowns and inventory never
 * carry over between tests. Vials go through drink, which always places a new vial in the first
 * slot. Tests that need a target use otherPlayer, which puts a second server player into the same
 * level at a set point. A refused use is checked both by its message and by the item still sitting
 * in the slot or keeping its durability.
 */
package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.item.ModItems;
import net.lorvaren.compoundvmod.item.ResearchNoteItem;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.power.PowerSuppressionHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The vials, the Veil Sigil, the research note, the containment cuffs and the interference compass. */
class ItemsTest {
    /** Puts a fresh vial in the first hotbar slot and drinks it (the drink takes 32 ticks). */
    private static String drink(Game game, String item) {
        // Emptying slot 0 first makes /give put the new vial there even when a refused vial was
        // left behind, so "slot 1", the first hotbar slot, selects it.
        game.player().getInventory().setItem(0, ItemStack.EMPTY);
        // Holding use for 40 ticks is longer than the 32-tick drink, so the drink completes within
        // this one call.
        return game.type("/give @me compoundvmod:" + item, "slot 1", "key key.use 40");
    }

    /** A second player in the same level, standing at the given point. */
    private static ServerPlayer otherPlayer(Game game, String name, double x, double z) {
        // The UUID follows Minecraft's offline-player scheme, the name hashed after
        // "OfflinePlayer:", and the game's own name is prefixed so each Game's second player is
        // distinct.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + game.name + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer other = new ServerPlayer(game.launcher.server, game.level(), new GameProfile(id, game.name + name));
        // y = 64 puts the second player on the same ground level used by the look targets below.
        other.setPos(new Vec3(x, 64, z));
        // The player joins both the server's player list and the level, so player lookups and
        // entity searches in the level can both find it.
        game.launcher.server.getPlayerList().addPlayer(other);
        game.level().addFreshEntity(other);
        return other;
    }

    @Test
    void compoundVGrantsAPermanentPowerAndASecondDoseIsRefused() {
        Game game = new Game();
        String out = drink(game, "compound-v");
        assertTrue(out.contains("[action bar] Compound V takes hold: "), out);
        assertTrue(ModPowers.hasAnyPermanentVPower(game.player()));
        // After a successful drink the slot is empty, so the vial was consumed.
        assertTrue(game.player().getInventory().getItem(0).isEmpty(), "the vial is drunk");

        // The power id is kept so the refused second dose can be shown to leave it unchanged.
        String power = ModPowers.currentPermanentPowerId(game.player()).orElseThrow();
        out = drink(game, "compound-v");
        assertTrue(out.contains("[action bar] Your body already carries a V power."), out);
        // The refused dose leaves the vial in slot 0 as a Compound V item.
        assertTrue(game.player().getInventory().getItem(0).is(ModItems.Compound_V), "a refused vial is kept");
        assertEquals(power, ModPowers.currentPermanentPowerId(game.player()).orElseThrow());
    }

    @Test
    void tempVGrantsATimedPowerAndRefusesADoseWhileOneIsActive() {
        Game game = new Game();
        String out = drink(game, "temp-v");
        assertTrue(out.contains("[action bar] Temp V burns in your veins: "), out);
        // A Temp V dose prints both an action-bar line and a separate warning that the effect is
        // temporary.
        assertTrue(out.contains("The dose burns. It will not last."), out);
        assertTrue(ModPowers.hasAnyTempVPower(game.player()));
        // Temp V must not also count as a permanent power.
        assertFalse(ModPowers.hasAnyPermanentVPower(game.player()));

        out = drink(game, "temp-v");
        assertTrue(out.contains("[action bar] A Temp V dose is already active."), out);
        assertTrue(game.player().getInventory().getItem(0).is(ModItems.Temp_V));
    }

    @Test
    void pureVOverclocksAnOverclockableBasePower() {
        Game game = new Game();
        // A speedster base power is given directly, so the Pure V has an overclockable power to
        // act on.
        ModPowers.giveSpeedsterPower(game.player());
        String out = drink(game, "pure-v");
        // With the configured legendary chance the dose first makes the heart pound for the choice
        // time; either way an overclockable power ends overclocked, not replaced.
        if (out.contains("The Pure V is choosing")) {
            // The ticks let the choosing phase finish, and that output is appended so the
            // overclock message can be found whichever path was taken.
            out += game.type("tick 401");
        }
        assertTrue(out.contains("Your speed breaks past its limits. Overclocked!"), out);
        assertTrue(game.player().hasEffect(ModEffects.OVERCLOCKED_SPEEDSTER));
        // The base speedster effect is removed once the overclocked one is applied.
        assertFalse(game.player().hasEffect(ModEffects.SPEEDSTER));
    }

    @Test
    void pureVIsRefusedWhileTempVIsActive() {
        Game game = new Game();
        // Temp V is drunk first, since that active dose is what makes the Pure V refuse.
        drink(game, "temp-v");
        String out = drink(game, "pure-v");
        assertTrue(out.contains("[action bar] Pure V cannot bond while Temp V is active."), out);
        assertTrue(game.player().getInventory().getItem(0).is(ModItems.Pure_V));
    }

    @Test
    void unstableVRerollsThePermanentPowerAfterTheRoulette() {
        Game game = new Game();
        // Cryo is the known starting power, so the reroll can be checked against it.
        ModPowers.giveCryoPower(game.player());
        String out = drink(game, "unstable-v");
        assertTrue(out.contains("[chat] Your power unravels. The V is rolling again..."), out);

        // 140 ticks lets the roulette run to its end and report the new power.
        out = game.type("tick 140");
        assertTrue(out.contains("New power: "), out);
        assertTrue(ModPowers.hasAnyPermanentVPower(game.player()));
        // assertNotSame compares references, so the new power must be a different registered
        // effect object from CRYO.
        assertNotSame(ModEffects.CRYO, ModPowers.currentPermanentPower(game.player()), "the old power is replaced");
        assertFalse(game.player().hasEffect(ModEffects.CRYO));
    }

    @Test
    void unstableVIsRefusedWithoutAPermanentPower() {
        Game game = new Game();
        String out = drink(game, "unstable-v");
        assertTrue(out.contains("[action bar] You have no permanent power to rework."), out);
        assertTrue(game.player().getInventory().getItem(0).is(ModItems.Unstable_V));
    }

    @Test
    void veilSigilSilencesAPoweredUserAndOtherwiseShowsTheChorus() {
        Game game = new Game();
        // With no power to silence, using the sigil shows the Chorus text and does not suppress
        // the player.
        String out = game.type("/give @me compoundvmod:veil_sigil", "slot 1", "key key.use");
        assertTrue(out.contains("[action bar] The Chorus: Scattered Voices"), out);
        assertFalse(PowerSuppressionHandler.isSuppressed(game.player()));

        ModPowers.giveTermitePower(game.player());
        // The sigil is still in the selected slot, so a second use acts on the player who now has
        // a power.
        out = game.type("key key.use");
        assertTrue(out.contains("[action bar] The sigil silences your powers."), out);
        assertTrue(PowerSuppressionHandler.isSuppressed(game.player()));
        // The item cooldown is checked on the stack still held in slot 0.
        assertTrue(game.player().getCooldowns().isOnCooldown(game.player().getInventory().getItem(0)));
    }

    @Test
    void researchNoteRevealsOneFragmentAndKeepsIt() {
        Game game = new Game();
        String out = game.type("/give @me compoundvmod:vought_research_note", "slot 1", "key key.use");
        ItemStack note = game.player().getInventory().getItem(0);
        // The fragment number is stored on the stack and must fall in 1 to FRAGMENT_COUNT.
        int fragment = ResearchNoteItem.getFragment(note);
        assertTrue(fragment >= 1 && fragment <= ResearchNoteItem.FRAGMENT_COUNT, "fragment " + fragment);
        assertTrue(out.contains("[chat] Vought Research Note #" + fragment), out);
        // If the raw translation key appears, the fragment's text did not resolve to a real
        // string.
        assertFalse(out.contains("compoundvmod.research.note.fragment."), "the fragment text resolves: " + out);
        // The stack is renamed to show its fragment number.
        assertEquals("Vought Research Note #" + fragment, note.getHoverName().getString());

        out = game.type("key key.use");
        assertTrue(out.contains("[chat] Vought Research Note #" + fragment), out);
        // A second use shows the same fragment and does not reroll it.
        assertEquals(fragment, ResearchNoteItem.getFragment(game.player().getInventory().getItem(0)));
    }

    @Test
    void cuffsSuppressAWeakenedPoweredPlayer() {
        Game game = new Game();
        // The target stands at x 0.5, z 2.5, the point the later look line aims at.
        ServerPlayer target = otherPlayer(game, "Target", 0.5, 2.5);
        ModPowers.giveSpeedsterPower(target);
        // Health 5 makes the target weak enough to be cuffed; the refusal test below leaves the
        // target at full health.
        target.setHealth(5.0F);
        // Looking at y 65, one block above the target's feet at 64, points the use at the target's
        // body.
        String out = game.type("/give @me compoundvmod:containment_cuffs", "slot 1", "look 0.5 65 2.5", "key key.use");
        assertTrue(out.contains("[action bar] Cuffed. Their powers are suppressed."), out);
        assertTrue(PowerSuppressionHandler.isSuppressed(target));
        // A successful cuffing costs one point of durability.
        assertEquals(1, game.player().getInventory().getItem(0).getDamageValue());
    }

    @Test
    void cuffsRefuseAnUnpoweredOrUnweakenedTarget() {
        Game game = new Game();
        ServerPlayer target = otherPlayer(game, "Target", 0.5, 2.5);
        String out = game.type("/give @me compoundvmod:containment_cuffs", "slot 1", "look 0.5 65 2.5", "key key.use");
        // An unpowered player in view does not count as a target, so the reply reads as if no one
        // were there.
        assertTrue(out.contains("[action bar] No one here to cuff."), out);

        ModPowers.giveSpeedsterPower(target);
        // The target now has a power but still full health, so this use reaches the "resisting"
        // refusal instead.
        out = game.type("key key.use");
        assertTrue(out.contains("[action bar] They are resisting. Weaken them first."), out);
        assertFalse(PowerSuppressionHandler.isSuppressed(target));
        assertEquals(0, game.player().getInventory().getItem(0).getDamageValue(), "a refused cuffing costs no durability");
    }

    @Test
    void compassPointsAtTheNearestVSignatureUnlessAFullContainmentSetHidesIt() {
        Game game = new Game();
        ServerPlayer target = otherPlayer(game, "Target", 10.5, 0.5);
        ModPowers.giveSpeedsterPower(target);
        String out = game.type("/give @me compoundvmod:interference_compass", "slot 1", "key key.use");
        // The target is 10 blocks along +X, which the compass reports as east.
        assertTrue(out.contains("[action bar] V signature: 10 blocks east"), out);

        // Each of the four zinc containment pieces is equipped, since the test expects only a full
        // set to hide the signature.
        target.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.ZINC_CONTAINMENT_HELMET));
        target.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.ZINC_CONTAINMENT_CHESTPLATE));
        target.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.ZINC_CONTAINMENT_LEGGINGS));
        target.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.ZINC_CONTAINMENT_BOOTS));
        // 60 ticks pass before the compass is used again, and this time it must report no
        // signature.
        out = game.type("tick 60", "key key.use");
        assertTrue(out.contains("[action bar] No V signature nearby."), out);
    }
}
