/*
 * Creates and registers every sound event of the mod under the compoundvmod namespace, one per
 * static field, while the class initializes. Each field initializer calls registerSound, so all
 * registration happens the first time the class is touched, and registerModSounds exists only to
 * cause that touch and log it. Static fields initialize in textual order, so events register in
 * declaration order. A list field gathers a subset of the conduit cues, and it is built from the
 * already registered events.
 */
package net.lorvaren.compoundvmod.sound;

import java.util.List;

import net.lorvaren.compoundvmod.CompoundvMod;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class ModSounds {
    /**
     * Each name becomes the path of the identifier, dots included, so "atrain_run" becomes
     * compoundvmod:atrain_run. The game resolves these ids against the namespace's sounds.json
     * entries.
     */
    public static final SoundEvent ATRAIN_RUN = registerSound("atrain_run");
    public static final SoundEvent STORMFRONT_ELECTRIC = registerSound("stormfront_electric");
    public static final SoundEvent HEAD_EXPLODE = registerSound("head_explode");
    public static final SoundEvent HOMELANDER_OBTAIN = registerSound("homelander_obtain");

    public static final SoundEvent SANGUINE_SWARM_ACTIVATION = registerSound("blood.sanguine_swarm_activation");

    /**
     * The paths nest under mary.generic with mood folders. The numbered suffixes 01, 02 and 04 are
     * kept as they stand in the field names.
     */
    public static final SoundEvent MARY_ECHO_AMUSED_01 = registerSound("mary.generic.amused.amused_01");
    public static final SoundEvent MARY_ECHO_AMUSED_02 = registerSound("mary.generic.amused.amused_02");
    public static final SoundEvent MARY_ECHO_PLEASED_04 = registerSound("mary.generic.pleased.pleased_04");

    /**
     * Apart from the four karma cues, the video cues come in hero and infamous pairs that share a
     * path stem and differ only in the last segment.
     */
    public static final SoundEvent CONDUIT_KARMA_GOOD_ACTION = registerSound("conduit.karma.good_action");
    public static final SoundEvent CONDUIT_KARMA_BAD_ACTION = registerSound("conduit.karma.bad_action");
    public static final SoundEvent CONDUIT_KARMA_GOOD_RANK = registerSound("conduit.karma.good_rank");
    public static final SoundEvent CONDUIT_KARMA_BAD_RANK = registerSound("conduit.karma.bad_rank");
    public static final SoundEvent CONDUIT_VIDEO_DRAIN_HERO = registerSound("conduit.video.drain.hero");
    public static final SoundEvent CONDUIT_VIDEO_DRAIN_INFAMOUS = registerSound("conduit.video.drain.infamous");
    public static final SoundEvent CONDUIT_VIDEO_SURGE_START_HERO = registerSound("conduit.video.surge_start.hero");
    public static final SoundEvent CONDUIT_VIDEO_SURGE_START_INFAMOUS = registerSound("conduit.video.surge_start.infamous");
    public static final SoundEvent CONDUIT_VIDEO_SURGE_END_HERO = registerSound("conduit.video.surge_end.hero");
    public static final SoundEvent CONDUIT_VIDEO_SURGE_END_INFAMOUS = registerSound("conduit.video.surge_end.infamous");
    public static final SoundEvent CONDUIT_VIDEO_MANIFEST_HERO = registerSound("conduit.video.manifest.hero");
    public static final SoundEvent CONDUIT_VIDEO_MANIFEST_INFAMOUS = registerSound("conduit.video.manifest.infamous");
    public static final SoundEvent CONDUIT_VIDEO_RIFT_HERO = registerSound("conduit.video.rift.hero");
    public static final SoundEvent CONDUIT_VIDEO_RIFT_INFAMOUS = registerSound("conduit.video.rift.infamous");
    public static final SoundEvent CONDUIT_VIDEO_TORRENT_PULSE_HERO = registerSound("conduit.video.torrent_pulse.hero");
    public static final SoundEvent CONDUIT_VIDEO_TORRENT_PULSE_INFAMOUS = registerSound("conduit.video.torrent_pulse.infamous");
    public static final SoundEvent CONDUIT_VIDEO_IMPACT_HERO = registerSound("conduit.video.impact.hero");
    public static final SoundEvent CONDUIT_VIDEO_IMPACT_INFAMOUS = registerSound("conduit.video.impact.infamous");
    public static final SoundEvent CONDUIT_VIDEO_MELEE_IMPACT_HERO = registerSound("conduit.video.melee_impact.hero");
    public static final SoundEvent CONDUIT_VIDEO_MELEE_IMPACT_INFAMOUS = registerSound("conduit.video.melee_impact.infamous");
    public static final SoundEvent CONDUIT_VIDEO_CONSTRUCT_IMPACT_HERO = registerSound("conduit.video.construct_impact.hero");
    public static final SoundEvent CONDUIT_VIDEO_CONSTRUCT_IMPACT_INFAMOUS = registerSound("conduit.video.construct_impact.infamous");
    public static final SoundEvent CONDUIT_VIDEO_RIFT_CLOSE_HERO = registerSound("conduit.video.rift_close.hero");
    public static final SoundEvent CONDUIT_VIDEO_RIFT_CLOSE_INFAMOUS = registerSound("conduit.video.rift_close.infamous");
    /**
     * The smoke, bomb and vent cues use flat underscore paths directly under conduit, with good or
     * bad as the prefix instead of a trailing hero or infamous segment.
     */
    public static final SoundEvent CONDUIT_GOOD_SMOKE_PULL = registerSound("conduit.good_smoke_pull");
    public static final SoundEvent CONDUIT_GOOD_SMOKE_PULL_HEAVY = registerSound("conduit.good_smoke_pull_heavy");
    public static final SoundEvent CONDUIT_GOOD_SMOKE_DASH = registerSound("conduit.good_smoke_dash");
    public static final SoundEvent CONDUIT_GOOD_SMOKE_DASH_SHORT = registerSound("conduit.good_smoke_dash_short");
    public static final SoundEvent CONDUIT_GOOD_BOMB_SHOT_CHARGE = registerSound("conduit.good_bomb_shot_charge");
    public static final SoundEvent CONDUIT_GOOD_BOMB_SHOT_RELEASE = registerSound("conduit.good_bomb_shot_release");
    public static final SoundEvent CONDUIT_GOOD_BOMB_SHOT_IMPACT = registerSound("conduit.good_bomb_shot_impact");
    public static final SoundEvent CONDUIT_GOOD_VENT_DASH_LONG = registerSound("conduit.good_vent_dash_long");
    public static final SoundEvent CONDUIT_GOOD_VENT_DASH_EXIT = registerSound("conduit.good_vent_dash_exit");
    public static final SoundEvent CONDUIT_BAD_SMOKE_PULL = registerSound("conduit.bad_smoke_pull");
    public static final SoundEvent CONDUIT_BAD_SMOKE_PULL_LOOP = registerSound("conduit.bad_smoke_pull_loop");
    public static final SoundEvent CONDUIT_BAD_SMOKE_SIPHON = registerSound("conduit.bad_smoke_siphon");
    public static final SoundEvent CONDUIT_BAD_SMOKE_DASH = registerSound("conduit.bad_smoke_dash");
    public static final SoundEvent CONDUIT_BAD_SMOKE_DASH_ALT = registerSound("conduit.bad_smoke_dash_alt");
    public static final SoundEvent CONDUIT_BAD_BOMB_SHOT = registerSound("conduit.bad_bomb_shot");
    public static final SoundEvent CONDUIT_BAD_BOMB_SHOT_CHARGE = registerSound("conduit.bad_bomb_shot_charge");
    public static final SoundEvent CONDUIT_BAD_BOMB_SHOT_RELEASE = registerSound("conduit.bad_bomb_shot_release");
    public static final SoundEvent CONDUIT_BAD_VENT_DASH = registerSound("conduit.bad_vent_dash");
    public static final SoundEvent CONDUIT_BAD_VENT_DASH_EXIT = registerSound("conduit.bad_vent_dash_exit");

    public static final SoundEvent HEAT_VISION_IGNITE = registerSound("heat_vision.ignite");
    /**
     * Several field names drop the path's "_loop" suffix, for example HEAT_VISION_BEAM maps to
     * heat_vision.beam_loop. The same happens with RADIATION_CHARGE and HOMELANDER_FLIGHT, so a
     * search of asset paths by field name can miss them.
     */
    public static final SoundEvent HEAT_VISION_BEAM = registerSound("heat_vision.beam_loop");
    public static final SoundEvent HEAT_VISION_BURN = registerSound("heat_vision.burn_loop");
    public static final SoundEvent HEAT_VISION_RELEASE = registerSound("heat_vision.release");

    public static final SoundEvent RADIATION_GATHER = registerSound("radioactive.gather");
    public static final SoundEvent RADIATION_CHARGE = registerSound("radioactive.charge_loop");
    public static final SoundEvent RADIATION_UNSTABLE = registerSound("radioactive.unstable");
    public static final SoundEvent RADIATION_DISCHARGE = registerSound("radioactive.discharge");
    public static final SoundEvent RADIATION_BEAM = registerSound("radioactive.beam_loop");
    public static final SoundEvent RADIATION_FIZZLE = registerSound("radioactive.fizzle");

    public static final SoundEvent HOMELANDER_TAKEOFF = registerSound("homelander.takeoff");
    public static final SoundEvent HOMELANDER_BURST = registerSound("homelander.burst");
    public static final SoundEvent HOMELANDER_FLIGHT = registerSound("homelander.flight_loop");
    public static final SoundEvent HOMELANDER_LANDING = registerSound("homelander.landing");
    public static final SoundEvent HOMELANDER_IMPACT = registerSound("homelander.impact");

    public static final SoundEvent THE_THING_BREATH = registerSound("the_thing.breath");
    public static final SoundEvent THE_THING_GROWL = registerSound("the_thing.growl");
    public static final SoundEvent THE_THING_SCREAM = registerSound("the_thing.scream");
    public static final SoundEvent THE_THING_CHASE = registerSound("the_thing.chase");
    public static final SoundEvent THE_THING_CRAWL = registerSound("the_thing.crawl");
    public static final SoundEvent THE_THING_STALK = registerSound("the_thing.stalk");
    public static final SoundEvent THE_THING_CLICK = registerSound("the_thing.click");
    public static final SoundEvent THE_THING_VENT_SCRAPE = registerSound("the_thing.vent_scrape");

    /**
     * This list must stay below every field it names, because static initializers run in textual
     * order. Moved above them, it would see null values, and List.of would throw
     * NullPointerException during class initialization. It holds 22 events: the two karma action
     * cues plus the hero and infamous pair of each of the ten video cues, but not the karma rank
     * cues.
     */
    public static final java.util.List<SoundEvent> CONDUIT_VIDEO_CHANNEL_SOUNDS = java.util.List.of(
            CONDUIT_KARMA_GOOD_ACTION,
            CONDUIT_KARMA_BAD_ACTION,
            CONDUIT_VIDEO_DRAIN_HERO,
            CONDUIT_VIDEO_DRAIN_INFAMOUS,
            CONDUIT_VIDEO_SURGE_START_HERO,
            CONDUIT_VIDEO_SURGE_START_INFAMOUS,
            CONDUIT_VIDEO_SURGE_END_HERO,
            CONDUIT_VIDEO_SURGE_END_INFAMOUS,
            CONDUIT_VIDEO_MANIFEST_HERO,
            CONDUIT_VIDEO_MANIFEST_INFAMOUS,
            CONDUIT_VIDEO_RIFT_HERO,
            CONDUIT_VIDEO_RIFT_INFAMOUS,
            CONDUIT_VIDEO_TORRENT_PULSE_HERO,
            CONDUIT_VIDEO_TORRENT_PULSE_INFAMOUS,
            CONDUIT_VIDEO_IMPACT_HERO,
            CONDUIT_VIDEO_IMPACT_INFAMOUS,
            CONDUIT_VIDEO_MELEE_IMPACT_HERO,
            CONDUIT_VIDEO_MELEE_IMPACT_INFAMOUS,
            CONDUIT_VIDEO_CONSTRUCT_IMPACT_HERO,
            CONDUIT_VIDEO_CONSTRUCT_IMPACT_INFAMOUS,
            CONDUIT_VIDEO_RIFT_CLOSE_HERO,
            CONDUIT_VIDEO_RIFT_CLOSE_INFAMOUS);

    /**
     * Only logs. Calling any static method forces the class to initialize, which runs all the
     * registerSound calls above, so this call must come while the game still accepts
     * registrations.
     */
    public static void registerModSounds() {
        CompoundvMod.LOGGER.info("Registering Mod Sounds for compoundvmod");
    }

    private static SoundEvent registerSound(String name) {
        // The path must follow the identifier character rules (lowercase letters, digits and _ . -
        // /). A bad name throws while the class initializes, and that surfaces as
        // ExceptionInInitializerError on first use.
        Identifier id = Identifier.fromNamespaceAndPath("compoundvmod", name);
        // A variable-range event lets the game derive its audible distance from playback volume
        // instead of a fixed range. The returned registered instance is what each field stores.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
