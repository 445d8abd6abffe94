/*
 * Builds an unmodifiable map at class load that pairs each dialogue id from MaryDialogueCatalog
 * with a client Dialogue. Each Dialogue holds a sound event in the compoundvmod namespace, its
 * duration, rebuilt subtitle cues and the catalog's scheduling fields. Lookups resolve ids or
 * aliases through the catalog before reading the map. Playback time arrives in microseconds while
 * cue bounds are stored in milliseconds, so the cue queries scale by 1000 before comparing.
 */
package net.lorvaren.compoundvmod.client.bloodymary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvaren.compoundvmod.mary.MaryDialogueCatalog;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Client-side Bloody Mary dialogue presentations, built once from the canonical dialogue catalog
 * together with their sound events and subtitle cues.
 */
public final class BloodyMaryDialogueRegistry {
    public static final String UNKNOWN_SPEAKER = "???";
    public static final String MARY_SPEAKER = "Bloody Mary";

    /**
     * Bounds are milliseconds and form a half-open window, so startMillis is included and
     * endMillis is excluded.
     */
    public record Cue(String speaker,
                      String text,
                      long startMillis,
                      long endMillis,
                      boolean estimated) {
    }

    public record Dialogue(String id,
                           SoundEvent sound,
                           long durationMicros,
                           List<Cue> cues,
                           MaryDialogueCatalog.Priority priority,
                           MaryDialogueCatalog.QueuePolicy queuePolicy,
                           MaryDialogueCatalog.TimingQuality timingQuality) {

        /**
         * Returns the first cue in list order whose window holds the time; for example, a cue at
         * 1000–2500 ms matches elapsed 1,000,000 through 2,499,999 µs. It returns null between
         * cues and after the last one.
         */
        public Cue cueAt(long elapsedMicros) {
            for (Cue cue : cues) {
                if (elapsedMicros >= cue.startMillis() * 1000L
                        && elapsedMicros < cue.endMillis() * 1000L) {
                    return cue;
                }
            }
            return null;
        }

        public Cue subtitleCueAt(long elapsedMicros, long fadeOutMicros) {
            Cue active = cueAt(elapsedMicros);
            if (active != null) return active;
            // No active cue: keep the last cue that ended within the fade-out window.
            Cue linger = null;
            // The loop does not stop at a match, so when several ended cues are still inside the
            // window the latest one in list order wins; a cue ending at 2000 ms with a fade of
            // 500,000 µs is returned until elapsed 2,499,999 µs.
            for (Cue cue : cues) {
                long cueEndMicros = cue.endMillis() * 1000L;
                if (elapsedMicros >= cueEndMicros && elapsedMicros < cueEndMicros + fadeOutMicros) {
                    linger = cue;
                }
            }
            return linger;
        }
    }

    /**
     * This is filled during static initialisation, so a build failure surfaces as a class
     * initialisation error on first use.
     */
    private static final Map<String, Dialogue> DIALOGUES = buildDialogues();

    private BloodyMaryDialogueRegistry() {
    }

    /**
     * Returns null when the catalog cannot resolve the name or the resolved id has no entry.
     */
    public static Dialogue get(String idOrAlias) {
        String id = MaryDialogueCatalog.resolveId(idOrAlias);
        return id == null ? null : DIALOGUES.get(id);
    }

    public static Map<String, Dialogue> all() {
        return DIALOGUES;
    }

    private static Map<String, Dialogue> buildDialogues() {
        LinkedHashMap<String, Dialogue> out = new LinkedHashMap<>();
        MaryDialogueCatalog.all().forEach((id, def) -> {
            Identifier soundId = Identifier.fromNamespaceAndPath(
                    "compoundvmod", def.soundEvent());
            List<Cue> cues = def.cues().stream()
                    .map(cue -> new Cue(cue.speaker(), cue.text(),
                            cue.startMillis(), cue.endMillis(), cue.estimated()))
                    .toList();
            Dialogue dialogue = new Dialogue(id,
                    SoundEvent.createVariableRangeEvent(soundId), def.durationMicros(),
                    cues, def.priority(), def.queuePolicy(), def.timingQuality());
            // put returns the previous mapping, so a non-null result means the id was already
            // present.
            if (out.put(id, dialogue) != null) {
                throw new IllegalStateException("Duplicate Bloody Mary client dialogue id: " + id);
            }
        });
        // The count must be exactly 84, so adding or removing catalog dialogues also requires
        // changing this number.
        if (out.size() != 84) {
            throw new IllegalStateException("Bloody Mary client registry did not load all canonical dialogues");
        }
        return Collections.unmodifiableMap(out);
    }
}
