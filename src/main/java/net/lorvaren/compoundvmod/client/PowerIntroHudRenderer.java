/*
 * Shows a HUD card describing a power effect the local player has, both as a timed intro when an
 * effect first appears and as a guide the player opens with a key. clientTick runs once per client
 * tick: it compares the active cards with the previous tick's id set, starts an intro for the
 * first newly gained one, handles guide key presses and counts down displayTicks. render, added as
 * a HUD element, reads the shared static state (currentCard, displayTicks and the two mode flags)
 * each frame and picks one of four layouts. Each layout draws its frame with drawPanel, its text
 * with drawWrappedText or drawText, and its colors as ARGB ints through withAlpha. clearRuntime
 * resets every field, and clientTick calls it whenever the HUD should be hidden.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

public final class PowerIntroHudRenderer {
   /**
    * Identifier under which register adds render to the HUD registry.
    */
   private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "power_intro_guide");
   /**
    * Length of an automatic intro in ticks. Counting down from 260, render draws the animated card
    * while displayTicks is above COMPACT_TICKS, which is the first 150 ticks, and the compact card
    * for the last 110.
    */
   private static final int INTRO_TICKS = 260;
   private static final int BIG_CARD_TICKS = 100;
   /**
    * Threshold that splits an intro into its animated and compact phases. show also uses it as the
    * whole duration when intro is false.
    */
   private static final int COMPACT_TICKS = 110;
   /**
    * Value displayTicks is pinned to on every tick while the manual guide is open. The guide
    * therefore never times out by itself and never enters the 16-tick fade window.
    */
   private static final int MANUAL_GUIDE_TICKS = 1200;
   /**
    * Every card the HUD can show, in priority order. activeCards keeps this order, so when several
    * effects appear in the same tick the earliest entry here gets the intro. Each id feeds the
    * snapshot set, detailKey and the compact overrides, so ids must stay distinct.
    */
   private static final List<PowerIntroHudRenderer.PowerCard> CARDS = List.of(
         card(
            "vessel",
            "compoundvmod.power_intro.vessel",
            "compoundvmod.power_intro.vessel.desc",
            -2710288,
            -9624753,
            ModEffects.VESSEL,
            "compoundvmod.power_intro.vessel.ctrl.1",
            "compoundvmod.power_intro.vessel.ctrl.2",
            "compoundvmod.power_intro.vessel.ctrl.3",
            "compoundvmod.power_intro.vessel.note.1",
            "compoundvmod.power_intro.vessel.note.2"
         ),
         card(
            "homelander",
            "compoundvmod.power_intro.homelander",
            "compoundvmod.power_intro.homelander.desc",
            -14758,
            -1891555,
            ModEffects.HOMELANDER,
            "compoundvmod.power_intro.homelander.ctrl.1",
            "compoundvmod.power_intro.homelander.ctrl.2",
            "compoundvmod.power_intro.homelander.ctrl.3",
            "compoundvmod.power_intro.homelander.note.1",
            "compoundvmod.power_intro.homelander.note.2"
         ),
         card(
            "stormfront",
            "compoundvmod.power_intro.stormfront",
            "compoundvmod.power_intro.stormfront.desc",
            -3900161,
            -10806360,
            ModEffects.STORMFRONT,
            "compoundvmod.power_intro.stormfront.ctrl.1",
            "compoundvmod.power_intro.stormfront.ctrl.2",
            "compoundvmod.power_intro.stormfront.ctrl.3",
            "compoundvmod.power_intro.stormfront.note.1",
            "compoundvmod.power_intro.stormfront.note.2"
         ),
         card(
            "radioactive",
            "compoundvmod.power_intro.radioactive",
            "compoundvmod.power_intro.radioactive.desc",
            -8913048,
            -16031963,
            ModEffects.RADIOACTIVE,
            "compoundvmod.power_intro.radioactive.ctrl.1",
            "compoundvmod.power_intro.radioactive.ctrl.2",
            "compoundvmod.power_intro.radioactive.ctrl.3",
            "compoundvmod.power_intro.radioactive.note.1",
            "compoundvmod.power_intro.radioactive.note.2"
         ),
         card(
            "telepath",
            "compoundvmod.power_intro.telepath",
            "compoundvmod.power_intro.telepath.desc",
            -4478977,
            -13886875,
            ModEffects.TELEPATH,
            "compoundvmod.power_intro.telepath.ctrl.1",
            "compoundvmod.power_intro.telepath.ctrl.2",
            "compoundvmod.power_intro.telepath.ctrl.3",
            "compoundvmod.power_intro.telepath.note.1",
            "compoundvmod.power_intro.telepath.note.2"
         ),
         card(
            "golden_heat_vision",
            "compoundvmod.power_intro.golden_heat_vision",
            "compoundvmod.power_intro.golden_heat_vision.desc",
            -15796,
            -7714044,
            ModEffects.GOLDEN_HEAT_VISION,
            "compoundvmod.power_intro.golden_heat_vision.ctrl.1",
            "compoundvmod.power_intro.golden_heat_vision.ctrl.2",
            "compoundvmod.power_intro.golden_heat_vision.ctrl.3",
            "compoundvmod.power_intro.golden_heat_vision.note.1",
            "compoundvmod.power_intro.golden_heat_vision.note.2"
         ),
         card(
            "heat_vision",
            "compoundvmod.power_intro.heat_vision",
            "compoundvmod.power_intro.heat_vision.desc",
            -46532,
            -10811896,
            ModEffects.HEAT_VISION,
            "compoundvmod.power_intro.heat_vision.ctrl.1",
            "compoundvmod.power_intro.heat_vision.ctrl.2",
            "compoundvmod.power_intro.heat_vision.ctrl.3",
            "compoundvmod.power_intro.heat_vision.note.1",
            "compoundvmod.power_intro.heat_vision.note.2"
         ),
         
             card(
         "teleportation",
         "compoundvmod.power_intro.teleportation",
         "compoundvmod.power_intro.teleportation.desc",
         -3635457,
         -13299630,
         ModEffects.HUGHIE_TELEPORT,
         "compoundvmod.power_intro.teleportation.ctrl.1",
         "compoundvmod.power_intro.teleportation.ctrl.2",
         "compoundvmod.power_intro.teleportation.ctrl.3",
         "compoundvmod.power_intro.teleportation.note.1",
         "compoundvmod.power_intro.teleportation.note.2"
         ),
         card(
         "termite",
         "compoundvmod.power_intro.termite",
         "compoundvmod.power_intro.termite.desc",
         -2575222,
         -10601954,
         ModEffects.TERMITE,
         "compoundvmod.power_intro.termite.ctrl.1",
         "compoundvmod.power_intro.termite.ctrl.2",
         "compoundvmod.power_intro.termite.ctrl.3",
         "compoundvmod.power_intro.termite.note.1",
         "compoundvmod.power_intro.termite.note.2"
         ),
         card(
         "overclocked_speedster",
         "compoundvmod.power_intro.overclocked_speedster",
         "compoundvmod.power_intro.overclocked_speedster.desc",
         -8455681,
         -15647373,
         ModEffects.OVERCLOCKED_SPEEDSTER,
         "compoundvmod.power_intro.overclocked_speedster.ctrl.1",
         "compoundvmod.power_intro.overclocked_speedster.ctrl.2",
         "compoundvmod.power_intro.overclocked_speedster.ctrl.3",
         "compoundvmod.power_intro.overclocked_speedster.note.1",
         "compoundvmod.power_intro.overclocked_speedster.note.2"
         ),
         card(
         "speedster",
         "compoundvmod.power_intro.speedster",
         "compoundvmod.power_intro.speedster.desc",
         -7473921,
         -16099743,
         ModEffects.SPEEDSTER,
         "compoundvmod.power_intro.speedster.ctrl.1",
         "compoundvmod.power_intro.speedster.ctrl.2",
         "compoundvmod.power_intro.speedster.ctrl.3",
         "compoundvmod.power_intro.speedster.note.1",
         "compoundvmod.power_intro.speedster.note.2"
         ),
         card(
         "overclocked_telekinesis",
         "compoundvmod.power_intro.overclocked_telekinesis",
         "compoundvmod.power_intro.overclocked_telekinesis.desc",
         -2705665,
         -11724154,
         ModEffects.OVERCLOCKED_TELEKINESIS,
         "compoundvmod.power_intro.overclocked_telekinesis.ctrl.1",
         "compoundvmod.power_intro.overclocked_telekinesis.ctrl.2",
         "compoundvmod.power_intro.overclocked_telekinesis.ctrl.3",
         "compoundvmod.power_intro.overclocked_telekinesis.note.1",
         "compoundvmod.power_intro.overclocked_telekinesis.note.2"
         ),
         card(
         "telekinesis",
         "compoundvmod.power_intro.telekinesis",
         "compoundvmod.power_intro.telekinesis.desc",
         -4921345,
         -15582360,
         ModEffects.TELEKINESIS,
         "compoundvmod.power_intro.telekinesis.ctrl.1",
         "compoundvmod.power_intro.telekinesis.ctrl.2",
         "compoundvmod.power_intro.telekinesis.ctrl.3",
         "compoundvmod.power_intro.telekinesis.note.1",
         "compoundvmod.power_intro.telekinesis.note.2"
         ),
         card(
         "starlight",
         "compoundvmod.power_intro.starlight",
         "compoundvmod.power_intro.starlight.desc",
         -3416,
         -7443184,
         ModEffects.STARLIGHT,
         "compoundvmod.power_intro.starlight.ctrl.1",
         "compoundvmod.power_intro.starlight.ctrl.2",
         "compoundvmod.power_intro.starlight.ctrl.3",
         "compoundvmod.power_intro.starlight.note.1",
         "compoundvmod.power_intro.starlight.note.2"
         ),
         card(
         "blood_control",
         "compoundvmod.power_intro.blood_control",
         "compoundvmod.power_intro.blood_control.desc",
         -41361,
         -11860724,
         ModEffects.BLOOD_CONTROL,
         "compoundvmod.power_intro.blood_control.ctrl.1",
         "compoundvmod.power_intro.blood_control.ctrl.2",
         "compoundvmod.power_intro.blood_control.ctrl.3",
         "compoundvmod.power_intro.blood_control.note.1",
         "compoundvmod.power_intro.blood_control.note.2"
         ),
         card(
         "water_life",
         "compoundvmod.power_intro.water_life",
         "compoundvmod.power_intro.water_life.desc",
         -9250561,
         -16366741,
         ModEffects.WATER_LIFE,
         "compoundvmod.power_intro.water_life.ctrl.1",
         "compoundvmod.power_intro.water_life.ctrl.2",
         "compoundvmod.power_intro.water_life.ctrl.3",
         "compoundvmod.power_intro.water_life.note.1",
         "compoundvmod.power_intro.water_life.note.2"
         ),
         card(
         "regeneration",
         "compoundvmod.power_intro.regeneration",
         "compoundvmod.power_intro.regeneration.desc",
         -7733348,
         -15966428,
         ModEffects.REGENARATION,
         "compoundvmod.power_intro.regeneration.ctrl.1",
         "compoundvmod.power_intro.regeneration.ctrl.2",
         "compoundvmod.power_intro.regeneration.ctrl.3",
         "compoundvmod.power_intro.regeneration.note.1",
         "compoundvmod.power_intro.regeneration.note.2"
         ),
         card(
         "flight",
         "compoundvmod.power_intro.flight",
         "compoundvmod.power_intro.flight.desc",
         -4659457,
         -15252385,
         ModEffects.FLIGHT,
         "compoundvmod.power_intro.flight.ctrl.1",
         "compoundvmod.power_intro.flight.ctrl.2",
         "compoundvmod.power_intro.flight.ctrl.3",
         "compoundvmod.power_intro.flight.note.1",
         "compoundvmod.power_intro.flight.note.2"
         ),
         card(
         "immortal",
         "compoundvmod.power_intro.immortal",
         "compoundvmod.power_intro.immortal.desc",
         -6488,
         -9022191,
         ModEffects.IMMORTAL,
         "compoundvmod.power_intro.immortal.ctrl.1",
         "compoundvmod.power_intro.immortal.ctrl.2",
         "compoundvmod.power_intro.immortal.ctrl.3",
         "compoundvmod.power_intro.immortal.note.1",
         "compoundvmod.power_intro.immortal.note.2"
         ),
         card(
         "ink",
         "compoundvmod.power_intro.ink",
         "compoundvmod.power_intro.ink.desc",
         -6587393,
         -16186610,
         ModEffects.INK,
         "compoundvmod.power_intro.ink.ctrl.1",
         "compoundvmod.power_intro.ink.ctrl.2",
         "compoundvmod.power_intro.ink.ctrl.3",
         "compoundvmod.power_intro.ink.note.1",
         "compoundvmod.power_intro.ink.note.2"
         ),
         card(
         "graviton",
         "compoundvmod.power_intro.graviton",
         "compoundvmod.power_intro.graviton.desc",
         -7405697,
         -15713518,
         ModEffects.ABSORBATION,
         "compoundvmod.power_intro.graviton.ctrl.1",
         "compoundvmod.power_intro.graviton.ctrl.2",
         "compoundvmod.power_intro.graviton.ctrl.3",
         "compoundvmod.power_intro.graviton.note.1",
         "compoundvmod.power_intro.graviton.note.2"
         ),
         card(
         "phantom",
         "compoundvmod.power_intro.phantom",
         "compoundvmod.power_intro.phantom.desc",
         -2490468,
         -14469360,
         ModEffects.CHIMERA,
         "compoundvmod.power_intro.phantom.ctrl.1",
         "compoundvmod.power_intro.phantom.ctrl.2",
         "compoundvmod.power_intro.phantom.ctrl.3",
         "compoundvmod.power_intro.phantom.note.1",
         "compoundvmod.power_intro.phantom.note.2"
         ),
         card(
         "bone_control",
         "compoundvmod.power_intro.bone_control",
         "compoundvmod.power_intro.bone_control.desc",
         -1449785,
         -11647694,
         ModEffects.BONE_CONTROL,
         "compoundvmod.power_intro.bone_control.ctrl.1",
         "compoundvmod.power_intro.bone_control.ctrl.2",
         "compoundvmod.power_intro.bone_control.ctrl.3",
         "compoundvmod.power_intro.bone_control.note.1",
         "compoundvmod.power_intro.bone_control.note.2"
         ),
         card(
         "conduit",
         "compoundvmod.power_intro.conduit",
         "compoundvmod.power_intro.conduit.desc",
         -11814913,
         -1891555,
         ModEffects.CONDUIT,
         "compoundvmod.power_intro.conduit.ctrl.1",
         "compoundvmod.power_intro.conduit.ctrl.2",
         "compoundvmod.power_intro.conduit.ctrl.3",
         "compoundvmod.power_intro.conduit.note.1",
         "compoundvmod.power_intro.conduit.note.2"
         ),
         card(
         "cryo",
         "compoundvmod.power_intro.cryo",
         "compoundvmod.power_intro.cryo.desc",
         -6297345,
         -14787202,
         ModEffects.CRYO,
         "compoundvmod.power_intro.cryo.ctrl.1",
         "compoundvmod.power_intro.cryo.ctrl.2",
         "compoundvmod.power_intro.cryo.ctrl.3",
         "compoundvmod.power_intro.cryo.note.1",
         "compoundvmod.power_intro.cryo.note.2"
         ),
         card(
         "resonance",
         "compoundvmod.power_intro.resonance",
         "compoundvmod.power_intro.resonance.desc",
         -6493456,
         -14455947,
         ModEffects.RESONANCE,
         "compoundvmod.power_intro.resonance.ctrl.1",
         "compoundvmod.power_intro.resonance.ctrl.2",
         "compoundvmod.power_intro.resonance.ctrl.3",
         "compoundvmod.power_intro.resonance.note.1",
         "compoundvmod.power_intro.resonance.note.2"
         ),
         card(
         "kinetic",
         "compoundvmod.power_intro.kinetic",
         "compoundvmod.power_intro.kinetic.desc",
         -15253,
         -7714786,
         ModEffects.KINETIC,
         "compoundvmod.power_intro.kinetic.ctrl.1",
         "compoundvmod.power_intro.kinetic.ctrl.2",
         "compoundvmod.power_intro.kinetic.ctrl.3",
         "compoundvmod.power_intro.kinetic.note.1",
         "compoundvmod.power_intro.kinetic.note.2"
         ),
         card(
         "weaver",
         "compoundvmod.power_intro.weaver",
         "compoundvmod.power_intro.weaver.desc",
         -1711888,
         -10792340,
         ModEffects.WEAVER,
         "compoundvmod.power_intro.weaver.ctrl.1",
         "compoundvmod.power_intro.weaver.ctrl.2",
         "compoundvmod.power_intro.weaver.ctrl.3",
         "compoundvmod.power_intro.weaver.note.1",
         "compoundvmod.power_intro.weaver.note.2"
         ),
         card(
         "verdant",
         "compoundvmod.power_intro.verdant",
         "compoundvmod.power_intro.verdant.desc",
         -7483528,
         -13541846,
         ModEffects.VERDANT,
         "compoundvmod.power_intro.verdant.ctrl.1",
         "compoundvmod.power_intro.verdant.ctrl.2",
         "compoundvmod.power_intro.verdant.ctrl.3",
         "compoundvmod.power_intro.verdant.note.1",
         "compoundvmod.power_intro.verdant.note.2"
         ),
         card(
         "volatile",
         "compoundvmod.power_intro.volatile",
         "compoundvmod.power_intro.volatile.desc",
         -2569926,
         -9608936,
         ModEffects.VOLATILE,
         "compoundvmod.power_intro.volatile.ctrl.1",
         "compoundvmod.power_intro.volatile.ctrl.2",
         "compoundvmod.power_intro.volatile.ctrl.3",
         "compoundvmod.power_intro.volatile.note.1",
         "compoundvmod.power_intro.volatile.note.2"
         ),
         card(
         "splinter",
         "compoundvmod.power_intro.splinter",
         "compoundvmod.power_intro.splinter.desc",
         -922136,
         -10923432,
         ModEffects.SPLINTER,
         "compoundvmod.power_intro.splinter.ctrl.1",
         "compoundvmod.power_intro.splinter.ctrl.2",
         "compoundvmod.power_intro.splinter.ctrl.3",
         "compoundvmod.power_intro.splinter.note.1",
         "compoundvmod.power_intro.splinter.note.2"
         ),
         card(
         "chronos",
         "compoundvmod.power_intro.chronos",
         "compoundvmod.power_intro.chronos.desc",
         -1521817,
         -9546472,
         ModEffects.CHRONOS,
         "compoundvmod.power_intro.chronos.ctrl.1",
         "compoundvmod.power_intro.chronos.ctrl.2",
         "compoundvmod.power_intro.chronos.ctrl.3",
         "compoundvmod.power_intro.chronos.note.1",
         "compoundvmod.power_intro.chronos.note.2"
         ),
         card(
         "midas",
         "compoundvmod.power_intro.midas",
         "compoundvmod.power_intro.midas.desc",
         -865972,
         -9420013,
         ModEffects.MIDAS,
         "compoundvmod.power_intro.midas.ctrl.1",
         "compoundvmod.power_intro.midas.ctrl.2",
         "compoundvmod.power_intro.midas.ctrl.3",
         "compoundvmod.power_intro.midas.note.1",
         "compoundvmod.power_intro.midas.note.2"
         )
      );
   /**
    * Ids of the cards that were active on the previous tick. clientTick compares against this set
    * to detect a newly gained effect.
    */
   private static final Set<String> ACTIVE_LAST_TICK = new HashSet<>();
   /**
    * Card currently on screen, or null when nothing is shown.
    */
   private static PowerCard currentCard;
   /**
    * Remaining ticks for the current card. It drives the fade in render and, during an intro,
    * which phase is drawn.
    */
   private static int displayTicks;
   /**
    * Index into the active card list, used when the guide key opens the guide. clientTick clamps
    * it to the list before reading it, and clearRuntime sets it back to 0.
    */
   private static int activeCycleIndex;
   /**
    * True while the guide is open after a key press. In this mode automatic intros are suppressed
    * and displayTicks does not count down.
    */
   private static boolean manualGuideMode;
   /**
    * Only meaningful together with manualGuideMode. It selects the detailed layout, which adds the
    * detail lines.
    */
   private static boolean detailGuideMode;
   /**
    * Key state seen on the previous tick, so a key held down across many ticks counts as one
    * press.
    */
   private static boolean guideKeyWasDown;
   /**
    * False until the first tick after a reset has recorded the active set. Without it, every power
    * held at login or after a reset would trigger an intro.
    */
   private static boolean activeSnapshotReady;

   private PowerIntroHudRenderer() {
   }

   /**
    * Hooks render into the HUD through addLast, which places it after the elements already
    * registered.
    */
   public static void register() {
      HudElementRegistry.addLast(HUD_ID, PowerIntroHudRenderer::render);
   }

   /**
    * Called once per client tick with the guide key mapping, which may be null. It updates all the
    * state render reads, in a fixed order: hide check, intro detection, key handling, then
    * countdown.
    */
   public static void clientTick(Minecraft client, KeyMapping guideKey) {
      // Any of these conditions hides the HUD by resetting everything, including the snapshot.
      // Holding the player list key therefore drops the snapshot too. An effect gained while the
      // key is held gets no intro after release, because the next tick only records the set.
      if (client.player == null
         || client.gui.screen() != null
         || !client.player.isAlive()
         || client.player.isDeadOrDying()
         || client.options != null && client.options.keyPlayerList != null && client.options.keyPlayerList.isDown()) {
         clearRuntime();
      } else {
         // Built fresh each tick in CARDS order, skipping stolen effects.
         List<PowerIntroHudRenderer.PowerCard> activeCards = activeCards(client.player);
         Set<String> activeNow = new HashSet<>();

         for (PowerIntroHudRenderer.PowerCard card : activeCards) {
            activeNow.add(card.id());
         }

         // Only the first card, in CARDS order, that is missing from last tick's set gets an
         // intro, and only while the manual guide is closed. The snapshot is replaced with the
         // full current set either way. Any other newly gained cards, and any gained while the
         // guide was open, count as already seen and never get an intro.
         if (activeSnapshotReady) {
            for (PowerIntroHudRenderer.PowerCard card : activeCards) {
               if (!ACTIVE_LAST_TICK.contains(card.id()) && !manualGuideMode) {
                  show(card, true);
                  break;
               }
            }

            ACTIVE_LAST_TICK.clear();
            ACTIVE_LAST_TICK.addAll(activeNow);
         } else {
            // First tick after a reset: record the set without showing anything.
            ACTIVE_LAST_TICK.clear();
            ACTIVE_LAST_TICK.addAll(activeNow);
            activeSnapshotReady = true;
         }

         // Key state is sampled after intro detection. An intro started this tick can therefore be
         // replaced at once by a guide opened on the same tick.
         boolean keyDown = isGuideKeyDown(client, guideKey);
         boolean shiftDown = isShiftHeld(client);
         // Queued clicks on the mapping are discarded so they do not pile up. Presses are detected
         // from the held state and guideKeyWasDown instead.
         if (guideKey != null) {
            while (guideKey.consumeClick()) {
            }
         }

         // Rising edge only. With the guide open, a shift press upgrades the normal guide to the
         // detailed one, and any other press, including shift while already detailed, closes it.
         // With the guide closed, a press opens it on an active card, in the detailed layout if
         // shift is held. With no active cards the press does nothing.
         if (keyDown && !guideKeyWasDown) {
            if (manualGuideMode) {
               if (shiftDown && !detailGuideMode) {
                  detailGuideMode = true;
                  displayTicks = MANUAL_GUIDE_TICKS;
               } else {
                  closeManualGuide();
               }
            } else if (!activeCards.isEmpty()) {
               // Clamps the index to the last valid position in case the active list has shrunk.
               // For example, index 3 with two active cards becomes 1.
               activeCycleIndex = Math.min(activeCycleIndex, Math.max(0, activeCards.size() - 1));
               currentCard = activeCards.get(activeCycleIndex);
               manualGuideMode = true;
               detailGuideMode = shiftDown;
               displayTicks = MANUAL_GUIDE_TICKS;
            }
         }

         guideKeyWasDown = keyDown;
         // Countdown step. The guide stays pinned at MANUAL_GUIDE_TICKS. Otherwise ticks run down
         // to 0, and on the next tick at 0 the card and the detail flag are cleared.
         if (manualGuideMode) {
            displayTicks = MANUAL_GUIDE_TICKS;
         } else if (displayTicks > 0) {
            displayTicks--;
         } else {
            currentCard = null;
            detailGuideMode = false;
         }
      }
   }

   /**
    * Returns true when either the mapping is held or the raw key is down. The guide therefore
    * still responds to that key when the mapping is null or bound elsewhere.
    */
   private static boolean isGuideKeyDown(Minecraft client, KeyMapping guideKey) {
      if (guideKey != null && guideKey.isDown()) {
         return true;
      } else {
         // GLFW key code 75 is the K key
         return InputConstants.isKeyDown(client.getWindow(), 75);
      }
   }

   /**
    * Read straight from the window rather than through a key mapping, so shift cannot be rebound
    * for this check.
    */
   private static boolean isShiftHeld(Minecraft client) {
      // GLFW key codes for left and right shift
      return InputConstants.isKeyDown(client.getWindow(), 340) || InputConstants.isKeyDown(client.getWindow(), 344);
   }

   /**
    * Hides the card but keeps the snapshot and key state, unlike clearRuntime, so closing the
    * guide does not re-trigger intros.
    */
   private static void closeManualGuide() {
      currentCard = null;
      displayTicks = 0;
      manualGuideMode = false;
      detailGuideMode = false;
   }

   /**
    * Resets every field, including the snapshot and activeSnapshotReady. The next tick that passes
    * the hide check only records the active set.
    */
   public static void clearRuntime() {
      currentCard = null;
      displayTicks = 0;
      activeCycleIndex = 0;
      manualGuideMode = false;
      detailGuideMode = false;
      guideKeyWasDown = false;
      activeSnapshotReady = false;
      ACTIVE_LAST_TICK.clear();
   }

   /**
    * Starts an automatic display and leaves guide mode. With intro true, displayTicks starts at
    * 260 and passes through the animated phase. With false it starts at 110, which render draws
    * directly as the compact card.
    */
   private static void show(PowerIntroHudRenderer.PowerCard card, boolean intro) {
      currentCard = card;
      displayTicks = intro ? INTRO_TICKS : COMPACT_TICKS;
      manualGuideMode = false;
      detailGuideMode = false;
   }

   /**
    * Returns a new list on each call, in CARDS order. It holds the cards whose effect the player
    * has and which VesselClientState does not report as stolen. An empty list means the guide key
    * does nothing.
    */
   private static List<PowerIntroHudRenderer.PowerCard> activeCards(Player player) {
      List<PowerIntroHudRenderer.PowerCard> active = new ArrayList<>();

      for (PowerIntroHudRenderer.PowerCard card : CARDS) {
         if (card.active(player) && !VesselClientState.isStolen(card.effect())) {
            active.add(card);
         }
      }

      return active;
   }

   /**
    * Draws only the state clientTick left. Nothing is drawn when no card is set or the timer has
    * reached zero.
    */
   private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
      if (currentCard != null && displayTicks > 0) {
         Minecraft client = Minecraft.getInstance();
         if (client.player == null) {
            return;
         }

         int screenW = client.getWindow().getGuiScaledWidth();
         int screenH = client.getWindow().getGuiScaledHeight();
         // The fade covers the last 16 ticks. Alpha is 232 above that, then scales down with a
         // floor of 64. For example, displayTicks 8 gives fade 0.5 and alpha 116, while
         // displayTicks 2 gives 29, which is raised to 64.
         float fade = Mth.clamp((float)displayTicks / 16.0F, 0.0F, 1.0F);
         int alpha = Math.max(64, Math.min(232, Math.round(232.0F * fade)));
         // Guide layouts use a fixed alpha of 232 because their displayTicks is pinned; intro
         // layouts use the faded alpha. An intro is drawn animated while displayTicks is above 110
         // and compact after that.
         if (manualGuideMode && detailGuideMode) {
            renderDetailedCard(graphics, client, currentCard, screenW, screenH, 232);
         } else if (manualGuideMode) {
            renderLargeCard(graphics, client, currentCard, screenW, screenH, 232);
         } else if (displayTicks > COMPACT_TICKS) {
            renderAnimatedIntroCard(graphics, client, currentCard, screenW, screenH, alpha);
         } else {
            renderCompactCard(graphics, client, currentCard, screenW, screenH, alpha);
         }
      }
   }

   /**
    * Moves the panel from a large centered card to a small one in the top right corner. elapsed
    * counts up from 0, and the card holds its large form for 100 ticks. t then eases from 0 to 1
    * over elapsed 100 to 154, but render switches to the compact card at elapsed 150, where t is
    * smoothStep(50/54), about 0.98.
    */
   private static void renderAnimatedIntroCard(GuiGraphicsExtractor graphics, Minecraft client, PowerIntroHudRenderer.PowerCard card, int screenW, int screenH, int alpha) {
      int largeW = Math.min(520, screenW - 28);
      int largeH = 148;
      int largeX = screenW / 2 - largeW / 2;
      // Centered on the screen, with y kept at least 18 from the top on short screens.
      int largeY = Math.max(18, screenH / 2 - 78);
      int smallW = Math.min(260, screenW - 16);
      int smallH = 72;
      // Right-aligned with a 10-pixel margin, at the same top offset the compact card uses.
      int smallX = screenW - smallW - 10;
      int smallY = 18;
      int elapsed = INTRO_TICKS - displayTicks;
      float t = smoothStep(Mth.clamp((elapsed - 100) / 54.0F, 0.0F, 1.0F));
      int x = Math.round(lerp(largeX, smallX, t));
      int y = Math.round(lerp(largeY, smallY, t));
      int width = Math.round(lerp(largeW, smallW, t));
      int height = Math.round(lerp(largeH, smallH, t));
      // In this phase displayTicks is above 110, so alpha is always 232 here and the 102 floor
      // does not change it.
      int panelAlpha = Math.max(102, alpha);
      drawPanel(graphics, x, y, width, height, card, panelAlpha);
      // Cross-fade. Large text fades out as t goes from 0.18 to 0.60, and compact text fades in as
      // t goes from 0.42 to 0.78, so both show faintly in between. At t 0.5, large text gets about
      // 24 percent of alpha and compact text about 22 percent.
      int largeTextAlpha = Math.round(alpha * (1.0F - Mth.clamp((t - 0.18F) / 0.42F, 0.0F, 1.0F)));
      int smallTextAlpha = Math.round(alpha * Mth.clamp((t - 0.42F) / 0.36F, 0.0F, 1.0F));
      // Text at alpha 8 or below is skipped rather than drawn almost invisible.
      if (largeTextAlpha > 8) {
         drawLargeContents(
            graphics,
            client,
            card,
            x,
            y,
            width,
            withAlpha(-1, largeTextAlpha),
            withAlpha(-1381654, largeTextAlpha),
            withAlpha(-2697514, largeTextAlpha),
            largeTextAlpha
         );
      }

      if (smallTextAlpha > 8) {
         drawCompactContents(
            graphics, client, card, x, y, width, withAlpha(-1, smallTextAlpha), withAlpha(-1515320, smallTextAlpha)
         );
      }
   }

   /**
    * Linear interpolation: t 0 gives from and t 1 gives to. For example, lerp(520, 260, 0.5) is
    * 390.
    */
   private static float lerp(float from, float to, float t) {
      return from + (to - from) * t;
   }

   /**
    * Smoothstep easing with fixed endpoints 0 and 1 and zero slope at both ends, so the motion
    * starts and stops gently. 0.25 maps to 0.15625 and 0.5 stays 0.5.
    */
   private static float smoothStep(float t) {
      return t * t * (3.0F - 2.0F * t);
   }

   /**
    * Builds the key of the index-th detail line, for example
    * compoundvmod.power_intro.cryo.detail.3.
    */
   private static String detailKey(PowerIntroHudRenderer.PowerCard card, int index) {
      return "compoundvmod.power_intro." + card.id() + ".detail." + index;
   }

   /**
    * Detailed guide: title, description, a controls heading, the three control lines, a second
    * heading, then up to ten detail lines, with a hint pinned to the bottom. Each drawWrappedText
    * call returns the y below what it drew, and the added constants are gaps between sections.
    */
   private static void renderDetailedCard(GuiGraphicsExtractor graphics, Minecraft client, PowerIntroHudRenderer.PowerCard card, int screenW, int screenH, int alpha) {
      int width = Math.min(620, screenW - 24);
      // Width and height shrink on small screens, leaving 12-pixel margins at the sides and at
      // least 8 pixels at the top.
      int height = Math.min(286, screenH - 16);
      int x = screenW / 2 - width / 2;
      int y = Math.max(8, screenH / 2 - height / 2);
      drawPanel(graphics, x, y, width, height, card, alpha);
      int textW = width - 28;
      int cursor = y + 10;
      cursor = drawWrappedText(
            graphics,
            client,
            Component.translatable(card.titleKey()),
            x + 14,
            cursor,
            textW,
            -1,
            11,
            1
         )
         + 3;
      cursor = drawWrappedText(
            graphics,
            client,
            Component.translatable(card.descKey()),
            x + 14,
            cursor,
            textW,
            withAlpha(-1381654, alpha),
            10,
            2
         )
         + 5;
      cursor = drawWrappedText(
            graphics,
            client,
            Component.translatable("compoundvmod.power_intro.controls"),
            x + 14,
            cursor,
            textW,
            withAlpha(card.primary(), alpha),
            11,
            1
         )
         + 2;

      for (int i = 0; i < 3; i++) {
         cursor = drawWrappedText(graphics, client, Component.translatable(card.lines()[i]), x + 24, cursor, width - 38, -1, 10, 2) + 1;
      }

      cursor += 4;
      cursor = drawWrappedText(
            graphics,
            client,
            Component.translatable("compoundvmod.power_intro.full_set"),
            x + 14,
            cursor,
            textW,
            withAlpha(card.primary(), alpha),
            11,
            1
         )
         + 2;
      int footerY = y + height - 13;

      // Detail lines stop after index 10 or once cursor passes footerY minus 10, whichever comes
      // first, so text does not run into the footer hint. Each index is requested whether or not
      // the language file defines that key.
      for (int i = 1; i <= 10 && cursor <= footerY - 10; i++) {
         cursor = drawWrappedText(
               graphics,
               client,
               Component.translatable(detailKey(card, i)),
               x + 24,
               cursor,
               width - 38,
               withAlpha(-8011, alpha),
               10,
               2
            )
            + 1;
      }

      // The hint is placed from the panel's bottom edge rather than from the cursor, so it stays
      // in place however much text precedes it.
      drawText(graphics, client, Component.translatable("compoundvmod.power_intro.shift_hint"), x + 14, footerY, withAlpha(-2697514, alpha));
   }

   /**
    * Manual guide without detail: the same contents as the intro's large phase, centered on
    * screen, with height capped for short screens.
    */
   private static void renderLargeCard(GuiGraphicsExtractor graphics, Minecraft client, PowerIntroHudRenderer.PowerCard card, int screenW, int screenH, int alpha) {
      int width = Math.min(520, screenW - 28);
      int height = Math.min(148, screenH - 24);
      int x = screenW / 2 - width / 2;
      int y = Math.max(12, screenH / 2 - height / 2);
      drawPanel(graphics, x, y, width, height, card, alpha);
      // The title color -1 is passed unchanged, so its top byte stays at full alpha, while the
      // other colors take the given alpha.
      drawLargeContents(graphics, client, card, x, y, width, -1, withAlpha(-1381654, alpha), withAlpha(-2697514, alpha), alpha);
   }

   /**
    * Compact card in the top right corner. It is larger than the target the animated intro shrinks
    * toward: 320 by 82 against 260 by 72.
    */
   private static void renderCompactCard(GuiGraphicsExtractor graphics, Minecraft client, PowerIntroHudRenderer.PowerCard card, int screenW, int screenH, int alpha) {
      int width = Math.min(320, screenW - 16);
      int height = 82;
      int x = screenW - width - 10;
      int y = 18;
      drawPanel(graphics, x, y, width, height, card, alpha);
      drawCompactContents(graphics, client, card, x, y, width, -1, withAlpha(-1515320, alpha));
   }

   /**
    * Draws the title, the description, a controls heading in the card's primary color and the
    * three control lines. The reopen hint is placed at the fixed offset y + 132, whatever height
    * the text above it took.
    */
   private static void drawLargeContents(
      GuiGraphicsExtractor graphics, Minecraft client, PowerIntroHudRenderer.PowerCard card, int x, int y, int width, int titleColor, int descColor, int hintColor, int alpha
   ) {
      // Control lines are indented 9 pixels beyond the heading and wrap at width minus 39.
      int textW = width - 30;
      int cursor = y + 13;
      cursor = drawWrappedText(graphics, client, Component.translatable(card.titleKey()), x + 15, cursor, textW, titleColor, 11, 1) + 3;
      cursor = drawWrappedText(graphics, client, Component.translatable(card.descKey()), x + 15, cursor, textW, descColor, 10, 2) + 6;
      cursor = drawWrappedText(
            graphics,
            client,
            Component.translatable("compoundvmod.power_intro.controls"),
            x + 15,
            cursor,
            textW,
            withAlpha(card.primary(), alpha),
            11,
            1
         )
         + 2;

      for (int i = 0; i < 3; i++) {
         cursor = drawWrappedText(graphics, client, Component.translatable(card.lines()[i]), x + 24, cursor, width - 39, -1, 10, 2) + 1;
      }

      drawText(graphics, client, Component.translatable("compoundvmod.power_intro.reopen"), x + 15, y + 132, hintColor);
   }

   /**
    * Compact layout: a title, two control lines of up to two wrapped lines each, and a note in
    * noteColor. The keys come from the compact helpers, so three cards use their own compact
    * strings and the rest reuse their full entries.
    */
   private static void drawCompactContents(
      GuiGraphicsExtractor graphics, Minecraft client, PowerIntroHudRenderer.PowerCard card, int x, int y, int width, int textColor, int noteColor
   ) {
      int cursor = y + 8;
      cursor = drawWrappedText(
            graphics, client, Component.translatable(compactTitleKey(card)), x + 10, cursor, width - 20, textColor, 11, 1
         )
         + 2;
      cursor = drawWrappedText(
            graphics, client, Component.translatable(compactLineKey(card, 0)), x + 15, cursor, width - 25, textColor, 10, 2
         )
         + 1;
      cursor = drawWrappedText(
            graphics, client, Component.translatable(compactLineKey(card, 1)), x + 15, cursor, width - 25, textColor, 10, 2
         )
         + 2;
      drawWrappedText(graphics, client, Component.translatable(compactNoteKey(card)), x + 15, cursor, width - 25, noteColor, 10, 2);
   }

   /**
    * Only speedster, overclocked_speedster and overclocked_telekinesis have separate compact keys.
    * Any other id falls back to the full title.
    */
   private static String compactTitleKey(PowerIntroHudRenderer.PowerCard card) {
      return switch (card.id()) {
         case "speedster" -> "compoundvmod.power_intro.speedster.compact.title";
         case "overclocked_speedster" -> "compoundvmod.power_intro.overclocked_speedster.compact.title";
         case "overclocked_telekinesis" -> "compoundvmod.power_intro.overclocked_telekinesis.compact.title";
         default -> card.titleKey();
      };
   }

   private static String compactLineKey(PowerIntroHudRenderer.PowerCard card, int index) {
      return switch (card.id()) {
         case "speedster" -> "compoundvmod.power_intro.speedster.compact." + (index + 1);
         case "overclocked_speedster" -> "compoundvmod.power_intro.overclocked_speedster.compact." + (index + 1);
         case "overclocked_telekinesis" -> "compoundvmod.power_intro.overclocked_telekinesis.compact." + (index + 1);
         default -> card.lines()[index];
      };
   }

   /**
    * For other cards the note is lines()[3], which is the first note key passed to card.
    */
   private static String compactNoteKey(PowerIntroHudRenderer.PowerCard card) {
      return switch (card.id()) {
         case "speedster" -> "compoundvmod.power_intro.speedster.compact.note";
         case "overclocked_speedster" -> "compoundvmod.power_intro.overclocked_speedster.compact.note";
         case "overclocked_telekinesis" -> "compoundvmod.power_intro.overclocked_telekinesis.compact.note";
         default -> card.lines()[3];
      };
   }

   /**
    * Draws a 2-pixel outer border, the filled background, and 2-pixel edges: top and left in the
    * primary color, bottom and right in the secondary. Each part caps or floors the alpha on its
    * own, so the edges stay visible while the body fades. At alpha 64, the border and background
    * get 64, the top edge 64, the left edge 136, and the bottom and right edges 102.
    */
   private static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, PowerIntroHudRenderer.PowerCard card, int alpha) {
      // Background alpha is capped at 200 and combined with a fixed RGB. The cap is applied before
      // shifting, so the value fits in the top byte.
      int bg = Math.min(200, alpha) << 24 | 526864;
      graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, Math.min(170, alpha) << 24 | 0);
      graphics.fill(x, y, x + width, y + height, bg);
      graphics.fill(x, y, x + width, y + 2, withAlpha(card.primary(), alpha));
      graphics.fill(x, y + height - 2, x + width, y + height, withAlpha(card.secondary(), Math.max(102, alpha - 34)));
      graphics.fill(x, y, x + 2, y + height, withAlpha(card.primary(), Math.max(136, alpha - 17)));
      graphics.fill(x + width - 2, y, x + width, y + height, withAlpha(card.secondary(), Math.max(102, alpha - 34)));
   }

   /**
    * Draws a single line at the given position, without wrapping.
    */
   private static void drawText(GuiGraphicsExtractor graphics, Minecraft client, Component text, int x, int y, int color) {
      graphics.text(client.font, text, x, y, color, false);
   }

   /**
    * Greedy word wrap on single spaces. Words are added to the current line until the next one
    * would exceed maxWidth; then that line is drawn and a new one starts. A single word wider than
    * maxWidth is kept whole on its own line. Returns the y just below the block, always at least
    * one lineHeight lower, even for empty text.
    */
   private static int drawWrappedText(GuiGraphicsExtractor graphics, Minecraft client, Component text, int x, int y, int maxWidth, int color, int lineHeight, int maxLines) {
      String[] words = text.getString().split(" ");
      String line = "";
      int lines = 0;

      for (String word : words) {
         String candidate = line.isEmpty() ? word : line + " " + word;
         if (client.font.width(candidate) > maxWidth && !line.isEmpty()) {
            graphics.text(client.font, Component.literal(line), x, y + lines * lineHeight, color, false);
            lines++;
            line = word;
            // Once maxLines is reached, the remaining words are dropped. For example, with
            // maxLines 1 and the words A B C, where A B is too wide, A is drawn and the method
            // returns y + lineHeight without drawing B or C.
            if (lines >= maxLines) {
               return y + lines * lineHeight;
            }
         } else {
            line = candidate;
         }
      }

      // Draws whatever remains after the loop, if there is still room.
      if (!line.isEmpty() && lines < maxLines) {
         graphics.text(client.font, Component.literal(line), x, y + lines * lineHeight, color, false);
         lines++;
      }

      return y + Math.max(1, lines) * lineHeight;
   }

   /**
    * Replaces the top byte of an ARGB color with alpha clamped to 0..255 and keeps the low 24
    * color bits. withAlpha(c, 300) gives alpha 255 and withAlpha(c, -5) gives 0.
    */
   private static int withAlpha(int color, int alpha) {
      return Math.max(0, Math.min(255, alpha)) << 24 | color & 16777215;
   }

   /**
    * Packs the three control keys and two note keys into the lines array in that order. Indices 0
    * to 2 are controls and 3 and 4 are notes, and the draw methods index into that layout.
    */
   private static PowerIntroHudRenderer.PowerCard card(
      String id, String titleKey, String descKey, int primary, int secondary, Holder<MobEffect> effect, String controlOne, String controlTwo, String controlThree, String noteOne, String noteTwo
   ) {
      return new PowerIntroHudRenderer.PowerCard(id, titleKey, descKey, primary, secondary, effect, new String[]{controlOne, controlTwo, controlThree, noteOne, noteTwo});
   }

   /**
    * One entry of CARDS: an id used in generated keys and in the snapshot, title and description
    * keys, two ARGB colors for the panel edges, the effect that marks the card active, and the
    * five line keys.
    */
   private record PowerCard(
      String id, String titleKey, String descKey, int primary, int secondary, Holder<MobEffect> effect, String[] lines
   ) {
      /**
       * Active when the player exists and currently has this card's effect.
       */
      boolean active(Player player) {
         return player != null && player.hasEffect(this.effect);
      }
   }
}
