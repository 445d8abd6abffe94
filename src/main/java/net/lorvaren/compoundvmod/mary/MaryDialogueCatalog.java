/*
 * Loads a JSON dialogue catalog from the classpath once, during class initialization, and refuses
 * to start unless every part of it matches fixed expectations. These cover package and extension
 * provenance, the audio format of each dialogue, subtitle cue timing, the real byte count and
 * SHA-256 of each bundled OGG, the tallies of timing classes, the alias table and the speaker
 * labels of the first encounter. Any mismatch throws IllegalStateException from the static
 * initializer, so the class fails to load instead of serving partial data. Afterwards the public
 * lookups only read the immutable maps and list held in LOADED. get and resolveId accept a
 * canonical ID or a legacy alias, trimmed first.
 */
package net.lorvaren.compoundvmod.mary;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.lorvaren.compoundvmod.CompoundvMod;

public final class MaryDialogueCatalog {
    /**
     * load enforces this count against the package audio_count, the subtitle source_rows and the
     * length of the dialogues array, and the derived constants below build on it.
     */
    public static final int EXPECTED_DIALOGUES = 84;
    public static final int EXPECTED_LEGACY_ALIASES = 13;
    public static final int EXPECTED_MANUAL_OGG_TIMELINES = 15;
    public static final int EXPECTED_MANUAL_SILENCE_TIMELINES = 4;
    public static final int EXPECTED_MANUAL_TIMELINES = EXPECTED_MANUAL_OGG_TIMELINES + EXPECTED_MANUAL_SILENCE_TIMELINES;
    /**
     * Worked example: 84 - (15 + 4) = 65 forced-alignment timelines. load checks 65 against both
     * the declared forced_word_aligned_dialogues and its own tally, and also requires those 65 to
     * split into 60 high, 4 medium and 1 low confidence.
     */
    public static final int EXPECTED_FORCED_TIMELINES = EXPECTED_DIALOGUES - EXPECTED_MANUAL_TIMELINES;

    private static final String CATALOG_RESOURCE = "assets/compoundvmod/bloody_mary/dialogues.json";
    private static final String SOUND_RESOURCE_PREFIX = "assets/compoundvmod/sounds/";
    /**
     * Matches "mary" followed by one or more dot-separated segments of lowercase letters, digits
     * or underscores, such as "mary.story.intro.first_encounter". "mary" alone or any uppercase
     * letter fails, and parseDialogue separately caps the length at 96.
     */
    private static final Pattern CANONICAL_ID = Pattern.compile("mary(?:\\.[a-z0-9_]+)+");
    /**
     * Matches a bracketed span holding at least one non-']' character, such as "[whispers]". Cue
     * text may not contain one, and normalizeTranscript blanks such spans before comparing texts.
     */
    private static final Pattern PERFORMANCE_DIRECTION = Pattern.compile("\\[[^]]+]", Pattern.MULTILINE);
    /**
     * The exact set of dialogue IDs whose source_metadata_matches_audio flag must be false. load
     * fails if any other dialogue is flagged, or if either of these is not.
     */
    private static final Set<String> EXPECTED_SOURCE_METADATA_MISMATCHES = Set.of(
            "mary.story.locations.village.accept_after_previous_refusal",
            "mary.story.locations.village.leave_again"
    );

    /**
     * Built once during class initialization. If a check throws here, class initialization fails,
     * and per the Java language rules later uses of the class fail too.
     */
    private static final LoadedCatalog LOADED = load();

    private MaryDialogueCatalog() {}

    /**
     * Returns null for null input or an unknown ID or alias, rather than throwing.
     */
    public static DialogueDefinition get(final String idOrAlias) {
        final String canonicalId = resolveId(idOrAlias);
        return canonicalId == null ? null : LOADED.dialogues().get(canonicalId);
    }

    /**
     * Canonical IDs win over aliases: the trimmed input is looked up among dialogue keys first,
     * then in the alias map, whose targets load has already verified as existing IDs. For example,
     * " mary.x " resolves to "mary.x" if that ID exists.
     */
    public static String resolveId(final String idOrAlias) {
        if (idOrAlias == null) {
            return null;
        }
        final String normalized = idOrAlias.trim();
        if (LOADED.dialogues().containsKey(normalized)) {
            return normalized;
        }
        return LOADED.aliases().get(normalized);
    }

    /**
     * Returns an unmodifiable view that keeps catalog file order, because it wraps a
     * LinkedHashMap.
     */
    public static Map<String, DialogueDefinition> all() {
        return LOADED.dialogues();
    }

    /**
     * Returns an immutable copy of the IDs, in the order the dialogues appear in the JSON.
     */
    public static List<String> ids() {
        return LOADED.ids();
    }

    public static Map<String, String> legacyAliases() {
        return LOADED.aliases();
    }

    /**
     * Runs the checks in a fixed order: header and extensions, subtitle summary, per-dialogue
     * parsing and audio hashing, tallies, aliases, then the identity reveal. Each check throws on
     * the first failure, and LOADED receives only the finished return value.
     */
    private static LoadedCatalog load() {
        final JsonObject root = readJson(CATALOG_RESOURCE);
        requireInt(root, "schema_version", 1);

        final JsonObject pkg = requireObject(root, "package");
        // This is a pinned exact string, so any change to the catalog's package label must be
        // matched here.
        requireString(pkg, "version", "1.3.1+finish-repeat.1+curse-shared.1");
        requireString(pkg, "relationship_system", "BOND_ONLY");
        requireInt(pkg, "audio_count", EXPECTED_DIALOGUES);
        // The flag must be false; a catalog declaring re-encoded audio is rejected outright.
        if (pkg.get("audio_reencoded").getAsBoolean()) {
            throw invalid("Canonical Bloody Mary audio must remain lossless/unmodified");
        }
        final JsonArray extensions = requireArray(pkg, "extensions");
        // Order matters: index 0 must describe the finish-repeat extension and index 1 the
        // curse/shared one.
        if (extensions.size() != 2) {
            throw invalid("Bloody Mary catalog requires the supplied finish-repeat and curse/shared extensions");
        }
        final JsonObject finishRepeat = extensions.get(0).getAsJsonObject();
        requireString(finishRepeat, "package", "mary_finish_repeat_subtitled_v1");
        requireString(finishRepeat, "version", "1.0.0");
        requireInt(finishRepeat, "audio_count", 4);
        // The extension is accepted only if it declares no re-encoding and its recorded ZIP size
        // and SHA-256 equal the pinned values. These are JSON fields compared to constants; no ZIP
        // is read at runtime.
        if (finishRepeat.get("audio_reencoded").getAsBoolean()
                || finishRepeat.get("zip_size_bytes").getAsLong() != 431544L
                || !"8e56e74c0bec4ea82aa8cb895546da13906e14c486af13138087528f04eb009e"
                .equals(requiredString(finishRepeat, "zip_sha256"))) {
            throw invalid("Finish-repeat extension provenance differs from the supplied ZIP");
        }
        final JsonObject curseShared = extensions.get(1).getAsJsonObject();
        requireString(curseShared, "package", "mary_second_pulse_shared_form_subtitled");
        requireString(curseShared, "version", "1.0.0");
        requireInt(curseShared, "audio_count", 2);
        // Applies the same provenance rule as the finish-repeat extension, with this extension's
        // own pinned size and hash.
        if (curseShared.get("audio_reencoded").getAsBoolean()
                || curseShared.get("zip_size_bytes").getAsLong() != 126218L
                || !"90f407ef36a2b1ef5e5c86d48f7271bb2af35d381de86c0f1c0b7e91b26d979d"
                .equals(requiredString(curseShared, "zip_sha256"))) {
            throw invalid("Curse Echo/Shared Form extension provenance differs from the supplied ZIP");
        }

        final JsonObject subtitleValidation = requireObject(root, "subtitle_validation");
        requireInt(subtitleValidation, "source_rows", EXPECTED_DIALOGUES);
        // The main subtitle source must declare no timestamps of its own, unlike the two extension
        // cue sources checked next.
        if (subtitleValidation.get("source_has_explicit_timestamps").getAsBoolean()) {
            throw invalid("MASTER subtitles unexpectedly claim to contain explicit timestamps");
        }
        // The finish-repeat and Curse Echo/Shared Form cue sources must keep their supplied timestamps.
        if (!subtitleValidation.get("finish_repeat_source_has_explicit_timestamps").getAsBoolean()) {
            throw invalid("Finish-repeat manual cue source must retain its supplied timestamps");
        }
        if (!subtitleValidation.get("curse_shared_source_has_explicit_timestamps").getAsBoolean()) {
            throw invalid("Curse Echo/Shared Form cue source must retain its supplied timestamps");
        }
        // The declared summary counts must match the constants. The per-dialogue loop below
        // recounts them from the actual entries, so the summary and the data must agree.
        requireInt(subtitleValidation, "manually_aligned_dialogues", EXPECTED_MANUAL_TIMELINES);
        requireInt(subtitleValidation, "manual_ogg_aligned_dialogues", EXPECTED_MANUAL_OGG_TIMELINES);
        requireInt(subtitleValidation, "manual_silence_aligned_dialogues", EXPECTED_MANUAL_SILENCE_TIMELINES);
        requireInt(subtitleValidation, "forced_word_aligned_dialogues", EXPECTED_FORCED_TIMELINES);
        // Zero estimated timelines are allowed, and the loop below also throws on any
        // ESTIMATED_LINE_DISTRIBUTION entry.
        requireInt(subtitleValidation, "estimated_line_distribution_dialogues", 0);
        if (!subtitleValidation.get("machine_timings_are_explicitly_labeled").getAsBoolean()
                || !subtitleValidation.get("canonical_text_was_not_replaced_by_asr").getAsBoolean()) {
            throw invalid("Machine-aligned Bloody Mary timings must preserve and label canonical text provenance");
        }

        final JsonArray dialogueObjects = requireArray(root, "dialogues");
        if (dialogueObjects.size() != EXPECTED_DIALOGUES) {
            throw invalid("Expected " + EXPECTED_DIALOGUES + " Bloody Mary dialogues, found " + dialogueObjects.size());
        }

        // A LinkedHashMap keeps JSON order, which all() and ids() expose.
        final LinkedHashMap<String, DialogueDefinition> dialogues = new LinkedHashMap<>();
        final LinkedHashSet<String> sourceMetadataMismatches = new LinkedHashSet<>();
        int manualOgg = 0;
        int manualSilence = 0;
        int forced = 0;
        int forcedHigh = 0;
        int forcedMedium = 0;
        int forcedLow = 0;
        long actualAudioBytes = 0L;
        // For each dialogue: parse and validate its fields, reject a duplicate ID, hash the
        // bundled OGG, add its size to the total, record any metadata mismatch, then tally its
        // timing class.
        for (final JsonElement element : dialogueObjects) {
            final DialogueDefinition definition = parseDialogue(element.getAsJsonObject());
            // put returns the earlier value when the ID was already present, so a non-null result
            // means a duplicate.
            if (dialogues.put(definition.id(), definition) != null) {
                throw invalid("Duplicate Bloody Mary dialogue id: " + definition.id());
            }
            // Each OGG is read in full, so loading time grows with the total audio size; the total
            // is checked below to be 17,880,458 bytes.
            validateAudioResource(definition);
            actualAudioBytes += definition.sizeBytes();
            if (!definition.sourceMetadataMatchesAudio()) {
                sourceMetadataMismatches.add(definition.id());
            }
            switch (definition.timingQuality()) {
                case MANUAL_OGG_ALIGNMENT -> manualOgg++;
                case MANUAL_SILENCE_ALIGNMENT -> manualSilence++;
                case FORCED_WORD_ALIGNMENT -> {
                    forced++;
                    // Only forced timelines are split by confidence. A MANUAL confidence here is
                    // contradictory and is rejected.
                    switch (definition.alignmentConfidence()) {
                        case MANUAL -> throw invalid("Forced alignment cannot use MANUAL confidence: " + definition.id());
                        case HIGH -> forcedHigh++;
                        case MEDIUM_NONLEXICAL_INTERPOLATION -> forcedMedium++;
                        case LOW_SOURCE_AUDIO_TRANSCRIPT_MISMATCH -> forcedLow++;
                    }
                }
                // This arm is reached only when the entry also gives alignment_confidence, because
                // parseDialogue otherwise rejects this timing class first.
                case ESTIMATED_LINE_DISTRIBUTION ->
                        throw invalid("Deprecated estimated Bloody Mary timeline remains: " + definition.id());
            }
        }
        if (manualOgg != EXPECTED_MANUAL_OGG_TIMELINES
                || manualSilence != EXPECTED_MANUAL_SILENCE_TIMELINES
                || forced != EXPECTED_FORCED_TIMELINES) {
            throw invalid("Bloody Mary timing provenance changed: manual_ogg=" + manualOgg
                    + ", manual_silence=" + manualSilence + ", forced=" + forced);
        }
        // Worked check: 60 + 4 + 1 = 65, which equals EXPECTED_FORCED_TIMELINES, so both checks
        // can pass together.
        if (forcedHigh != 60 || forcedMedium != 4 || forcedLow != 1) {
            throw invalid("Bloody Mary forced-alignment QA classes changed: high=" + forcedHigh
                    + ", medium=" + forcedMedium + ", low=" + forcedLow);
        }
        // Set.copyOf drops insertion order, so the comparison is by contents only; the message
        // still prints the IDs in the order found.
        if (!Set.copyOf(sourceMetadataMismatches).equals(EXPECTED_SOURCE_METADATA_MISMATCHES)) {
            throw invalid("Unexpected MASTER metadata mismatch set: " + sourceMetadataMismatches);
        }
        // Each dialogue's size has already been matched to its OGG's real byte count. Their sum
        // must equal both the package's actual_audio_bytes field and the pinned total.
        if (actualAudioBytes != pkg.get("actual_audio_bytes").getAsLong() || actualAudioBytes != 17880458L) {
            throw invalid("Canonical Bloody Mary audio byte total changed: " + actualAudioBytes);
        }

        final LinkedHashMap<String, String> aliases = new LinkedHashMap<>();
        final JsonObject aliasObject = requireObject(root, "aliases");
        // Alias keys are not checked against canonical IDs. Because resolveId consults dialogues
        // first, an alias spelled like a canonical ID resolves to that ID itself.
        for (final Map.Entry<String, JsonElement> entry : aliasObject.entrySet()) {
            // getAsString throws on an object or array value, which aborts loading.
            final String target = entry.getValue().getAsString();
            if (!dialogues.containsKey(target)) {
                throw invalid("Bloody Mary alias points to an unknown ID: " + entry.getKey() + " -> " + target);
            }
            aliases.put(entry.getKey(), target);
        }
        if (aliases.size() != EXPECTED_LEGACY_ALIASES) {
            throw invalid("Expected " + EXPECTED_LEGACY_ALIASES + " legacy Bloody Mary aliases, found " + aliases.size());
        }
        // get returns null if this ID is absent, and validateIdentityReveal reports that as a
        // missing first encounter.
        validateIdentityReveal(dialogues.get("mary.story.intro.first_encounter"));
        CompoundvMod.LOGGER.info("Loaded Bloody Mary MASTER + extensions: {} OGGs, {} manual OGG, {} manual silence and {} forced subtitle timelines",
                dialogues.size(), manualOgg, manualSilence, forced);
        // Both maps are wrapped as unmodifiable and ids is an immutable copy, so the catalog
        // cannot change after initialization.
        return new LoadedCatalog(Collections.unmodifiableMap(dialogues), Collections.unmodifiableMap(aliases), List.copyOf(dialogues.keySet()));
    }

    /**
     * Validates one dialogue object and builds its definition, throwing on the first bad field.
     * The audio file itself is checked later by validateAudioResource.
     */
    private static DialogueDefinition parseDialogue(final JsonObject dialogue) {
        final String id = requiredString(dialogue, "id");
        if (!CANONICAL_ID.matcher(id).matches() || id.length() > 96) {
            throw invalid("Invalid canonical Bloody Mary ID: " + id);
        }
        final String soundEvent = requiredString(dialogue, "sound_event");
        if (!id.equals(soundEvent)) {
            throw invalid(id + " must use its canonical ID as the sound event");
        }
        final String audio = requiredString(dialogue, "audio");
        // The path must be relative to the sounds prefix and carry no extension, since
        // validateAudioResource appends ".ogg". Any ".." is refused, so the path cannot climb out
        // of the sounds folder.
        if (!audio.startsWith("mary/") || audio.endsWith(".ogg") || audio.contains("..")) {
            throw invalid(id + " has an unsafe/non-canonical audio path: " + audio);
        }
        final Priority priority = parseEnum(Priority.class, dialogue, "priority", id);
        final QueuePolicy queuePolicy = parseEnum(QueuePolicy.class, dialogue, "queue_policy", id);
        final TimingQuality timingQuality = parseEnum(TimingQuality.class, dialogue, "timing_quality", id);
        // An explicit confidence is taken as given. When it is absent, manual timing classes
        // default to MANUAL, while forced or estimated ones must state a confidence.
        final AlignmentConfidence alignmentConfidence = dialogue.has("alignment_confidence")
                ? parseEnum(AlignmentConfidence.class, dialogue, "alignment_confidence", id)
                : switch (timingQuality) {
                    case MANUAL_OGG_ALIGNMENT, MANUAL_SILENCE_ALIGNMENT -> AlignmentConfidence.MANUAL;
                    case FORCED_WORD_ALIGNMENT, ESTIMATED_LINE_DISTRIBUTION ->
                            throw invalid(id + " has no forced-alignment confidence provenance");
                };
        // Duration is in microseconds; cue ends are checked against it after conversion to
        // milliseconds.
        final long duration = dialogue.get("duration_micros").getAsLong();
        final long sizeBytes = dialogue.get("size_bytes").getAsLong();
        if (duration <= 0L || sizeBytes <= 0L) {
            throw invalid(id + " has invalid audio dimensions");
        }
        // Codec, sample rate and channel count are read from the JSON, not by decoding the file.
        if (!"VORBIS".equals(requiredString(dialogue, "codec"))
                || dialogue.get("sample_rate_hz").getAsInt() != 44_100
                || dialogue.get("channels").getAsInt() != 1) {
            throw invalid(id + " is not canonical mono 44.1 kHz Vorbis");
        }

        final JsonArray cueArray = requireArray(dialogue, "cues");
        if (cueArray.isEmpty()) {
            throw invalid(id + " has no subtitle cues");
        }
        final List<CueDefinition> cues = new ArrayList<>(cueArray.size());
        // Starting previousEnd at zero requires the first cue to start at or after zero.
        long previousEnd = 0L;
        // Rounds up to whole milliseconds, so a cue may end on the final partial millisecond. For
        // example, 2,500,400 µs gives (2,500,400 + 999) / 1000 = 2501 ms, while exactly 2,500,000
        // µs gives 2500.
        final long audioDurationMillisCeiling = (duration + 999L) / 1000L;
        for (final JsonElement cueElement : cueArray) {
            final JsonObject cueObject = cueElement.getAsJsonObject();
            final CueDefinition cue = new CueDefinition(
                    requiredString(cueObject, "speaker"),
                    requiredString(cueObject, "text"),
                    cueObject.get("start_millis").getAsLong(),
                    cueObject.get("end_millis").getAsLong(),
                    cueObject.get("estimated").getAsBoolean()
            );
            if (PERFORMANCE_DIRECTION.matcher(cue.text()).find()) {
                throw invalid(id + " exposes a performance direction in subtitles: " + cue.text());
            }
            // Cues must run in order without overlap, though a cue may start exactly where the
            // previous one ended. Each must have positive length and end no later than the
            // rounded-up audio length.
            if (cue.startMillis() < previousEnd || cue.endMillis() <= cue.startMillis()
                    || cue.endMillis() > audioDurationMillisCeiling) {
                throw invalid(id + " has an invalid/overlapping cue: " + cue);
            }
            // Every cue must be non-estimated, whatever the dialogue's timing class.
            if (cue.estimated()) {
                throw invalid(id + " mixes declared timing provenance and cue provenance");
            }
            previousEnd = cue.endMillis();
            cues.add(cue);
        }

        final String sourceText = requiredString(dialogue, "subtitle_source_text");
        // Cue texts are joined with single spaces and compared with the source after
        // normalization, so only whitespace and bracketed directions may differ. For example, the
        // source "Hello [sighs]  there" normalizes to "Hello there", which matches the cues
        // "Hello" and "there".
        final String cueText = String.join(" ", cues.stream().map(CueDefinition::text).toList());
        if (!normalizeTranscript(sourceText).equals(normalizeTranscript(cueText))) {
            throw invalid(id + " subtitle cues differ from the canonical MASTER transcript");
        }
        // The stored sha256 is lowercased to match the lowercase hex that HexFormat.of() produces
        // in validateAudioResource. The cue list is stored as an immutable copy.
        return new DialogueDefinition(
                id,
                soundEvent,
                audio,
                requiredString(dialogue, "category"),
                requiredString(dialogue, "bond_requirement"),
                requiredString(dialogue, "suggested_trigger"),
                priority,
                queuePolicy,
                duration,
                sizeBytes,
                requiredString(dialogue, "sha256").toLowerCase(Locale.ROOT),
                dialogue.get("source_metadata_matches_audio").getAsBoolean(),
                sourceText,
                timingQuality,
                alignmentConfidence,
                requiredString(dialogue, "timing_note"),
                List.copyOf(cues)
        );
    }

    /**
     * Streams the bundled OGG through SHA-256 while counting bytes. It throws unless both the
     * count and the hex digest equal the catalog entry.
     */
    private static void validateAudioResource(final DialogueDefinition dialogue) {
        final String path = SOUND_RESOURCE_PREFIX + dialogue.audio() + ".ogg";
        final MessageDigest digest;
        try {
            // Every Java SE platform must provide SHA-256, so this catch only turns the checked
            // exception into an unchecked one.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
        long bytes = 0L;
        try (InputStream input = openResource(path)) {
            final byte[] buffer = new byte[16_384];
            int read;
            // read returns -1 at end of stream; a zero-length read is skipped and adds nothing.
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                digest.update(buffer, 0, read);
                bytes += read;
            }
        } catch (final IOException exception) {
            throw new IllegalStateException("Could not validate Bloody Mary audio " + path, exception);
        }
        // Produces lowercase hex, which is compared against the sha256 that parseDialogue
        // lowercased.
        final String actualHash = HexFormat.of().formatHex(digest.digest());
        if (bytes != dialogue.sizeBytes() || !actualHash.equals(dialogue.sha256())) {
            throw invalid(dialogue.id() + " OGG differs from its generated canonical catalog: bytes="
                    + bytes + ", sha256=" + actualHash);
        }
    }

    /**
     * Walks the first encounter's cues in order. Cues before the exact reveal sentence must be
     * spoken by "???", and the reveal cue and every later cue by "Bloody Mary". The text match is
     * exact, so any change in wording or punctuation counts as no reveal.
     */
    private static void validateIdentityReveal(final DialogueDefinition firstEncounter) {
        if (firstEncounter == null) {
            throw invalid("Missing canonical first encounter");
        }
        boolean revealed = false;
        for (final CueDefinition cue : firstEncounter.cues()) {
            if ("You may call me Mary. Bloody Mary.".equals(cue.text())) {
                revealed = true;
                if (!"Bloody Mary".equals(cue.speaker())) {
                    throw invalid("Mary's name must reveal on the identity sentence");
                }
                // Skips the after-reveal check for the reveal sentence itself, whose speaker was
                // just verified.
                continue;
            }
            if (!revealed && !"???".equals(cue.speaker())) {
                throw invalid("Mary's name was exposed before the identity sentence");
            }
            if (revealed && !"Bloody Mary".equals(cue.speaker())) {
                throw invalid("Mary's revealed name reverted to an unknown label");
            }
        }
        if (!revealed) {
            throw invalid("Canonical first encounter has no identity-reveal sentence");
        }
    }

    private static String normalizeTranscript(final String text) {
        return PERFORMANCE_DIRECTION.matcher(text).replaceAll(" ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Any I/O or parse failure, including a root that is not an object, is wrapped in one
     * IllegalStateException naming the path. A missing resource from openResource is also a
     * RuntimeException, so it is wrapped the same way.
     */
    private static JsonObject readJson(final String path) {
        try (Reader reader = new InputStreamReader(openResource(path), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (final IOException | RuntimeException exception) {
            throw new IllegalStateException("Could not load Bloody Mary catalog " + path, exception);
        }
    }

    private static InputStream openResource(final String path) {
        // The path is taken from the classpath root with no leading slash, as
        // ClassLoader.getResourceAsStream expects.
        final InputStream stream = MaryDialogueCatalog.class.getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            throw invalid("Missing Bloody Mary resource: " + path);
        }
        return stream;
    }

    private static JsonObject requireObject(final JsonObject parent, final String key) {
        final JsonElement value = parent.get(key);
        if (value == null || !value.isJsonObject()) {
            throw invalid("Bloody Mary catalog requires object field '" + key + "'");
        }
        return value.getAsJsonObject();
    }

    private static JsonArray requireArray(final JsonObject parent, final String key) {
        final JsonElement value = parent.get(key);
        if (value == null || !value.isJsonArray()) {
            throw invalid("Bloody Mary catalog requires array field '" + key + "'");
        }
        return value.getAsJsonArray();
    }

    /**
     * Accepts any JSON primitive, so numbers and booleans pass in their string form. Blank or
     * whitespace-only strings are rejected.
     */
    private static String requiredString(final JsonObject parent, final String key) {
        final JsonElement value = parent.get(key);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().isBlank()) {
            throw invalid("Bloody Mary catalog requires string field '" + key + "'");
        }
        return value.getAsString();
    }

    private static void requireString(final JsonObject parent, final String key, final String expected) {
        final String actual = requiredString(parent, key);
        if (!expected.equals(actual)) {
            throw invalid("Bloody Mary catalog field '" + key + "' must be '" + expected + "', found '" + actual + "'");
        }
    }

    /**
     * A missing key is reported with the expected value. A non-primitive value makes getAsInt
     * throw, which also aborts loading.
     */
    private static void requireInt(final JsonObject parent, final String key, final int expected) {
        final JsonElement value = parent.get(key);
        if (value == null || value.getAsInt() != expected) {
            throw invalid("Bloody Mary catalog field '" + key + "' must be " + expected);
        }
    }

    /**
     * The JSON value must equal a constant's name exactly, case included. A blank value fails in
     * requiredString before valueOf is reached.
     */
    private static <E extends Enum<E>> E parseEnum(
            final Class<E> type,
            final JsonObject dialogue,
            final String key,
            final String id
    ) {
        try {
            return Enum.valueOf(type, requiredString(dialogue, key));
        } catch (final IllegalArgumentException exception) {
            throw invalid(id + " has unsupported " + key + ": " + dialogue.get(key));
        }
    }

    /**
     * The exception is returned rather than thrown, so callers write throw invalid(...), which
     * also works in expression positions such as switch arms.
     */
    private static IllegalStateException invalid(final String message) {
        return new IllegalStateException(message);
    }

    /**
     * Ranks rise with importance from 0 to 9. The helpers below classify ranks 0–2 as trivial and
     * 6–9 as suppressing the trivial queue, leaving 3–5 in neither group.
     */
    public enum Priority {
        AMBIENT(0),
        GENERIC(1),
        WORLD_REACTION(2),
        HUNGER(3),
        SURVIVAL(4),
        CRITICAL_COMBAT(5),
        LOCATION_STORY(6),
        POWER_UNLOCK(7),
        BOND_TRANSITION(8),
        CRITICAL_STORY(9);

        private final int rank;

        Priority(final int rank) {
            this.rank = rank;
        }

        public int rank() {
            return rank;
        }

        /**
         * True for LOCATION_STORY, POWER_UNLOCK, BOND_TRANSITION and CRITICAL_STORY.
         */
        public boolean suppressesTrivialQueue() {
            return rank >= LOCATION_STORY.rank;
        }

        /**
         * True for AMBIENT, GENERIC and WORLD_REACTION.
         */
        public boolean isTrivial() {
            return rank <= WORLD_REACTION.rank;
        }
    }

    /**
     * Parsed from queue_policy by exact constant name; this class stores it but does not act on
     * it.
     */
    public enum QueuePolicy {
        QUEUE_IMPORTANT,
        QUEUE_IF_SPACE,
        DROP_IF_DUPLICATE,
        DROP_IF_BUSY
    }

    /**
     * load requires 15 MANUAL_OGG_ALIGNMENT, 4 MANUAL_SILENCE_ALIGNMENT and 65
     * FORCED_WORD_ALIGNMENT entries, and rejects any ESTIMATED_LINE_DISTRIBUTION entry.
     */
    public enum TimingQuality {
        MANUAL_OGG_ALIGNMENT,
        MANUAL_SILENCE_ALIGNMENT,
        FORCED_WORD_ALIGNMENT,
        ESTIMATED_LINE_DISTRIBUTION
    }

    /**
     * MANUAL is the default for the two manual timing classes and is rejected for forced
     * timelines.
     */
    public enum AlignmentConfidence {
        MANUAL,
        HIGH,
        MEDIUM_NONLEXICAL_INTERPOLATION,
        LOW_SOURCE_AUDIO_TRANSCRIPT_MISMATCH
    }

    /**
     * Holds one validated catalog entry. durationMicros is in microseconds while cue times are in
     * milliseconds, and sha256 is the lowercase hex digest of the OGG under the sounds prefix.
     */
    public record DialogueDefinition(
            String id,
            String soundEvent,
            String audio,
            String category,
            String bondRequirement,
            String suggestedTrigger,
            Priority priority,
            QueuePolicy queuePolicy,
            long durationMicros,
            long sizeBytes,
            String sha256,
            boolean sourceMetadataMatchesAudio,
            String subtitleSourceText,
            TimingQuality timingQuality,
            AlignmentConfidence alignmentConfidence,
            String timingNote,
            List<CueDefinition> cues
    ) {
    }

    /**
     * Times are milliseconds from the start of the audio. In any cue loaded by this catalog,
     * estimated is false, because parseDialogue rejects true.
     */
    public record CueDefinition(
            String speaker,
            String text,
            long startMillis,
            long endMillis,
            boolean estimated
    ) {
    }

    /**
     * Holds the immutable results of load; ids follows the key order of dialogues.
     */
    private record LoadedCatalog(
            Map<String, DialogueDefinition> dialogues,
            Map<String, String> aliases,
            List<String> ids
    ) {
    }
}
