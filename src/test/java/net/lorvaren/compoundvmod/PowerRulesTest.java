/*
 * Drives a fresh Game per test through typed commands, key presses and ticks, then checks the text
 * it returns and the player's state. The tests check that permanent and temporary V refuse each
 * other, that a Blood Path body rejects both vials, and that timed suppression, an enriched
 * uranium socket and the ink pocket block powers. They also check that zinc containment armour
 * softens a powered player's hits. The codec tests encode a value and decode it back, to NBT or to
 * a network buffer, and require a result equal to the original.
 */
package net.lorvaren.compoundvmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import io.netty.buffer.Unpooled;
import net.lorvaren.compoundvmod.blood.BloodMemoryState;
import net.lorvaren.compoundvmod.blood.BloodPathState;
import net.lorvaren.compoundvmod.blood.BloodProgressionState;
import net.lorvaren.compoundvmod.blood.BloodVillageState;
import net.lorvaren.compoundvmod.block.ModBlocks;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessAttachments;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessBond;
import net.lorvaren.compoundvmod.item.ModItems;
import net.lorvaren.compoundvmod.network.CultStatePayload;
import net.lorvaren.compoundvmod.power.InkPowerHandler;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.power.PowerSuppressionHandler;
import net.lorvaren.compoundvmod.v.CompoundVData;
import net.lorvaren.compoundvmod.v.VOutcome;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import com.mojang.serialization.Codec;
import org.junit.jupiter.api.Test;

/** The rules that refuse or block powers, and the codecs that carry the saved and sent state. */
class PowerRulesTest {
    /**
     * Empties inventory index 0 first, so the given vial lands there and "slot 1" selects it; the
     * refusal tests rely on this when they check that index 0 still holds the vial. Returns
     * everything the sequence printed.
     */
    private static String drink(Game game, String item) {
        game.player().getInventory().setItem(0, ItemStack.EMPTY);
        return game.type("/give @me compoundvmod:" + item, "slot 1", "key key.use 40");
    }

    /**
     * Encodes to an NBT tag and parses it back. result() is empty when either step reports an
     * error, so orElseThrow fails the test instead of comparing against a partial value.
     */
    private static <T> T roundTrip(Codec<T> codec, T value) {
        Tag tag = codec.encodeStart(NbtOps.INSTANCE, value).result().orElseThrow();
        return codec.parse(NbtOps.INSTANCE, tag).result().orElseThrow();
    }

    @Test
    void permanentAndTemporaryVRefuseEachOther() {
        Game powered = new Game();
        drink(powered, "compound-v");
        // Drunk on top of an active permanent power, so the temporary vial has to be refused.
        String out = drink(powered, "temp-v");
        assertTrue(out.contains("[action bar] Temp V does nothing to a body with a permanent power."), out);
        assertFalse(ModPowers.hasAnyTempVPower(powered.player()));

        Game temporary = new Game();
        drink(temporary, "temp-v");
        // The opposite order: the permanent vial is refused while a temporary power is active, and
        // it must not be consumed.
        out = drink(temporary, "compound-v");
        assertTrue(out.contains("[action bar] Wait for your Temp V to wear off first."), out);
        assertFalse(ModPowers.hasAnyPermanentVPower(temporary.player()));
        assertTrue(temporary.player().getInventory().getItem(0).is(ModItems.Compound_V));
    }

    @Test
    void aBloodPathBodyRejectsEveryVial() {
        Game game = new Game();
        // The Vein is refused in the morning (StoryTest checks this at 1000), so the clock is set
        // to 13000 before it is drunk.
        game.type("/time set 13000");
        game.type("/give @me compoundvmod:vein_of_blood", "slot 1", "key key.use 40");

        String out = drink(game, "compound-v");
        assertTrue(out.contains("[action bar] Something is rejecting this vial."), out);
        // A rejected vial also gives nausea, and the vial itself stays in the slot.
        assertTrue(game.player().hasEffect(MobEffects.NAUSEA));
        assertTrue(game.player().getInventory().getItem(0).is(ModItems.Compound_V));
        out = drink(game, "temp-v");
        assertTrue(out.contains("[action bar] Something is rejecting this vial."), out);
        // Neither vial may leave any V power behind, permanent or temporary.
        assertTrue(ModPowers.activeVPowers(game.player()).isEmpty());
    }

    @Test
    void suppressionBlocksThePowerKeyUntilItFades() {
        Game game = new Game();
        ModPowers.giveTermitePower(game.player());
        // Twenty ticks of suppression, which matches the "tick 20" below that ends it.
        PowerSuppressionHandler.suppress(game.player(), 20);
        String out = game.type("key key.compoundvmod.power 2");
        assertTrue(out.contains("[action bar] Your powers are suppressed."), out);
        // The power key is refused outright, so the termite shrink message must not appear at all.
        assertFalse(out.contains("You shrink to insect size."), out);

        // Exactly the suppression length, so this checks that the power returns on time rather
        // than only eventually.
        out = game.type("tick 20");
        assertTrue(out.contains("[action bar] Your powers return."), out);
        out = game.type("key key.compoundvmod.power 2");
        assertTrue(out.contains("[action bar] You shrink to insect size."), out);
    }

    @Test
    void anEnrichedUraniumSocketShutsDownPowersInItsField() {
        Game game = new Game();
        ModPowers.giveTermitePower(game.player());
        BlockPos socket = new BlockPos(6, 64, 6);
        // Flag 3 updates neighbours and sends the change to clients, so the socket's field is seen
        // on both sides.
        game.level().setBlock(socket, ModBlocks.ENRICHED_URANIUM_SOCKET.defaultBlockState(), 3);
        try {
            String out = game.type("tick 20");
            assertTrue(out.contains("[chat] Enriched uranium nearby. Your powers are shut down."), out);
            assertTrue(PowerSuppressionHandler.isSuppressed(game.player()));
            out = game.type("key key.compoundvmod.power 2");
            assertFalse(out.contains("You shrink to insect size."), out);
        } finally {
            // The field's end is synced to the client, whose state outlives this Game.
            game.level().setBlock(socket, Blocks.AIR.defaultBlockState(), 3);
            // A tick pass after removing the socket lets the field's end be processed and synced
            // before the Game is abandoned.
            game.type("tick 20");
        }
        assertFalse(PowerSuppressionHandler.isSuppressed(game.player()), "the field ends with its socket");
    }

    @Test
    void compoundVDataKeepsEveryFieldThroughNbt() {
        // Each float and string field has a different value, so a codec that swaps two fields of
        // the same type fails the equality check just as one that drops a field does.
        CompoundVData data = new CompoundVData(2, false, 2.5F, 0.75F, 0.9F, 0.2F,
                "electricity", "unstable_growth", 3, 0.6F, VOutcome.UNSTABLE_POWER, 4242L);
        assertEquals(data, roundTrip(CompoundVData.CODEC, data));
    }

    @Test
    void bloodPathStateKeepsEveryFieldThroughNbt() {
        // Each with-method and transition in the chain sets another part of the state, including
        // the nested village, memory and progression states, so all of them go through the codec.
        BloodPathState state = BloodPathState.awaken(1_000L, 4_000L, 3)
                .completeFirstEncounter(2_000L, 4)
                .feed(20, 15, 6, 2_500L)
                .withGripCooldown(3_000L)
                .withShadowStepCooldown(3_100L)
                .withVillage(BloodVillageState.begin(new BlockPos(12, 70, -8), "minecraft:overworld", 5))
                .withMemory(BloodMemoryState.EMPTY.remember("story.compound_v_rejected").completeVillage())
                .withProgression(BloodProgressionState.EMPTY.makeReady(BloodProgressionState.ORDERED.get(1))
                        .open(BloodProgressionState.ORDERED.get(0)));
        assertEquals(state, roundTrip(BloodPathState.CODEC, state));
    }

    @Test
    void witnessBondAttachmentKeepsEveryFieldThroughItsPersistentCodec() {
        // The "resonant_tithe" task id is the one StoryTest sees a communion assign.
        VeiledWitnessBond bond = new VeiledWitnessBond(37, 5, 9, 2, 3, "resonant_tithe", 2, 987_654_321L, true);
        assertEquals(bond, roundTrip(VeiledWitnessAttachments.BOND.persistenceCodec(), bond));
    }

    @Test
    void cultStatePayloadKeepsEveryFieldOnTheWire() {
        // The long does not fit in 32 bits, so it fails to round-trip if written as an int. The
        // true/false/true flags would catch two booleans written in the wrong order.
        CultStatePayload payload = new CultStatePayload(41, 3, 27, 4, "resonant_tithe", 2, 3, -77_000_000_000L,
                true, false, true, "The request closes.");
        // Encode and decode share one buffer: the writer index advances on encode, and the reader
        // index still starts at 0 for decode.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        CultStatePayload.CODEC.encode(buf, payload);
        assertEquals(payload, CultStatePayload.CODEC.decode(buf));
    }

    @Test
    void aPlayerHeldInTheInkPocketHasItsPowersSealed() {
        Game game = new Game();
        // Rebuilds the UUID an offline-mode player gets from its name ("OfflinePlayer:" plus the
        // name, as a name-based UUID), so the joined victim can be looked up in the player list.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + game.name + "Victim").getBytes(StandardCharsets.UTF_8));
        game.type("join @meVictim 0.5 64 4");
        ServerPlayer victim = game.launcher.server.getPlayerList().getPlayer(id);
        // Ink is given for 600 ticks, and the power key is pressed while looking at the victim at
        // 0.5 65 4. The 200 ticks give the pocket transfer time to complete before its dimension
        // is checked.
        game.type("/effect give @me compoundvmod:ink 600", "tick 1", "key key.compoundvmod.power", "key key.compoundvmod.power",
                "look 0.5 65 4", "key key.compoundvmod.power+key.use", "tick 200");
        assertEquals(InkPowerHandler.POCKET_DIMENSION_KEY, victim.level().dimension());
        // In the pocket the victim's use on anything is refused, with the reason on its action bar.
        assertEquals(InteractionResult.FAIL, UseEntityCallback.EVENT.invoker()
                .interact(victim, victim.level(), InteractionHand.MAIN_HAND, game.player(), null));
        assertTrue(victim.received.contains("[action bar] Powers are sealed in the Pocket"), victim.received.toString());
    }

    @Test
    void zincContainmentArmourSoftensTheHitsOfAPoweredPlayer() {
        Game game = new Game();
        ModPowers.giveCryoPower(game.player());
        game.type("/summon zombie 0.5 64 2", "/summon zombie 3.5 64 2");
        // Sorting by X fixes the order: zombies[0] is the one summoned at 0.5 and zombies[1] the
        // one at 3.5, which gets the armour.
        Zombie[] zombies = game.level().getEntitiesOfClass(Zombie.class, game.player().getBoundingBox().inflate(6.0D), Zombie::isAlive)
                .stream().sorted(java.util.Comparator.comparingDouble(Zombie::getX)).toArray(Zombie[]::new);
        Zombie armoured = zombies[1];
        armoured.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.ZINC_CONTAINMENT_HELMET));
        armoured.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.ZINC_CONTAINMENT_CHESTPLATE));
        armoured.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.ZINC_CONTAINMENT_LEGGINGS));
        armoured.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.ZINC_CONTAINMENT_BOOTS));
        game.type("look 0.5 65 2", "key key.attack", "look 3.5 65 2", "key key.attack");
        // Damage taken is read as max health minus current health, since both zombies start full.
        float plainLoss = zombies[0].getMaxHealth() - zombies[0].getHealth();
        float armouredLoss = armoured.getMaxHealth() - armoured.getHealth();
        // A full set takes 30% off a hit from a V-powered player.
        assertTrue(plainLoss > 0.0F);
        // For example, a plain loss of 6.0 must give an armoured loss of 4.2, within 1e-4.
        assertEquals(plainLoss * 0.7F, armouredLoss, 1.0E-4F);
    }
}
