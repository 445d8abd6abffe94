/*
 * Holds the client's presentation preferences as a map from dotted setting ids to strings, loaded
 * once from client.json and written back after every change. get() lazily runs load(), which
 * starts from defaults() and overlays any primitive values found in the per-page JSON sections.
 * The typed getters parse those strings on each call and fall back to defaults when a number will
 * not parse. cycle, resetPage and resetAll change the in-memory map and then call save(), which
 * rebuilds the whole JSON document and replaces the file through a temporary sibling.
 */
package net.lorvaren.compoundvmod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.lorvaren.compoundvmod.CompoundvMod;

/// Client-owned presentation settings. These never affect server simulation.
public final class ClientPresentationConfig {
	/**
	 * Written as schemaVersion by save(); load() rewrites any file whose version is lower,
	 * including one with no version, which counts as 1.
	 */
	public static final int CURRENT_SCHEMA = 3;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Declaration order sets the order settings(page) returns and the key order inside each saved
	 * section; each id also needs an entry in defaults() to be resettable and a case in cycle() to
	 * be cyclable.
	 */
	private static final List<Setting> SETTINGS = List.of(
			new Setting("controls.heat_vision_activation", ConfigPage.ADVANCED,
					"compoundvmod.control_center.setting.heat_vision_activation"),
			new Setting("v.hide_effect_particles", ConfigPage.V_EFFECTS,
					"compoundvmod.control_center.setting.hide_v_effect_particles"),
			new Setting("visuals.vfx_quality", ConfigPage.VISUALS,
					"compoundvmod.control_center.setting.vfx_quality"),
			new Setting("visuals.heat_vision_glow", ConfigPage.VISUALS,
					"compoundvmod.control_center.setting.heat_glow"),
			new Setting("visuals.xray_style", ConfigPage.VISUALS,
					"compoundvmod.control_center.setting.xray_style"),
			new Setting("visuals.particle_quality", ConfigPage.VISUALS,
					"compoundvmod.control_center.setting.particle_quality"),
			new Setting("visuals.screen_shake", ConfigPage.VISUALS,
					"compoundvmod.control_center.setting.screen_shake"),
			new Setting("visuals.fullscreen_overlays", ConfigPage.VISUALS,
					"compoundvmod.control_center.setting.fullscreen_overlays"),
			new Setting("visuals.swarm_overlay_intensity", ConfigPage.VISUALS,
					"compoundvmod.control_center.setting.swarm_overlay"),
			new Setting("visuals.aim_camera", ConfigPage.VISUALS,
					"compoundvmod.control_center.setting.aim_camera"),
			new Setting("visuals.aim_shoulder", ConfigPage.VISUALS,
					"compoundvmod.control_center.setting.aim_shoulder"),
			new Setting("audio.subtitles", ConfigPage.AUDIO_SUBTITLES,
					"compoundvmod.control_center.setting.subtitles"),
			new Setting("audio.voice_volume", ConfigPage.AUDIO_SUBTITLES,
					"compoundvmod.control_center.setting.voice_volume"),
			new Setting("audio.subtitle_scale", ConfigPage.AUDIO_SUBTITLES,
					"compoundvmod.control_center.setting.subtitle_scale"),
			new Setting("audio.subtitle_position", ConfigPage.AUDIO_SUBTITLES,
					"compoundvmod.control_center.setting.subtitle_position"),
			new Setting("audio.subtitle_background", ConfigPage.AUDIO_SUBTITLES,
					"compoundvmod.control_center.setting.subtitle_background"),
			new Setting("accessibility.reduced_motion", ConfigPage.ACCESSIBILITY,
					"compoundvmod.control_center.setting.reduced_motion"),
			new Setting("accessibility.reduced_flashes", ConfigPage.ACCESSIBILITY,
					"compoundvmod.control_center.setting.reduced_flashes"),
			new Setting("accessibility.high_contrast_subtitles", ConfigPage.ACCESSIBILITY,
					"compoundvmod.control_center.setting.high_contrast_subtitles"),
			new Setting("accessibility.text_cues", ConfigPage.ACCESSIBILITY,
					"compoundvmod.control_center.setting.text_cues"),
			new Setting("accessibility.telepathic_pulse", ConfigPage.ACCESSIBILITY,
					"compoundvmod.control_center.setting.telepathic_pulse"));
	/**
	 * Volatile so the double-checked locking in get() publishes a fully loaded instance to other
	 * threads.
	 */
	private static volatile ClientPresentationConfig instance;
	/**
	 * Starts as a full copy of the defaults, so every known id has a value even when the file
	 * lacks it.
	 */
	private final Map<String, String> values = defaults();

	private ClientPresentationConfig() {}

	/// Returns or loads the client presentation settings.
	public static ClientPresentationConfig get() {
		// Reads the field once on the fast path; only while it is still null is the lock taken and
		// the field rechecked, so load() runs at most once.
		ClientPresentationConfig result = instance;
		if (result == null) {
			synchronized (ClientPresentationConfig.class) {
				result = instance;
				if (result == null) {
					instance = result = load();
				}
			}
		}
		return result;
	}

	/// Returns the settings that belong to one Control Center page.
	public static List<Setting> settings(final ConfigPage page) {
		// Filters the shared list and keeps declaration order; a page with no client settings,
		// such as CONTENT, yields an empty list.
		return SETTINGS.stream().filter(setting -> setting.page() == page).toList();
	}

	/// Returns the serialized value for a client setting.
	public String value(final String id) {
		// Ids missing from both the live map and the defaults come back as "?", which bool() reads
		// as false and number() replaces with 1.0.
		return values.getOrDefault(id, defaults().getOrDefault(id, "?"));
	}

	/// Returns a boolean client setting.
	public boolean bool(final String id) {
		// parseBoolean ignores case, so "TRUE" counts as true while any other text, including "?"
		// or "yes", counts as false.
		return Boolean.parseBoolean(value(id));
	}

	/// Returns a numeric client setting.
	public float number(final String id) {
		try {
			// A stored value that does not parse, such as "loud" for audio.voice_volume, yields
			// its default 1.0; an unknown id goes from "?" to the literal "1.0".
			return Float.parseFloat(value(id));
		} catch (final NumberFormatException ignored) {
			return Float.parseFloat(defaults().getOrDefault(id, "1.0"));
		}
	}

	public boolean subtitlesEnabled() { return bool("audio.subtitles"); }
	public boolean hideVEffectParticles() { return bool("v.hide_effect_particles"); }
	public float voiceVolume() { return number("audio.voice_volume"); }
	public float subtitleScale() { return number("audio.subtitle_scale"); }
	public String subtitlePosition() { return value("audio.subtitle_position"); }
	public float subtitleBackgroundOpacity() { return number("audio.subtitle_background"); }
	public boolean highContrastSubtitles() { return bool("accessibility.high_contrast_subtitles"); }
	public boolean telepathicPulseEnabled() { return bool("accessibility.telepathic_pulse"); }
	public float swarmOverlayIntensity() { return number("visuals.swarm_overlay_intensity"); }
	public String vfxQuality() { return value("visuals.vfx_quality"); }
	public String heatVisionGlow() { return value("visuals.heat_vision_glow"); }
	public String xrayStyle() { return value("visuals.xray_style"); }
	public String particleQuality() { return value("visuals.particle_quality"); }
	public boolean screenShakeEnabled() { return bool("visuals.screen_shake"); }
	public boolean fullscreenOverlaysEnabled() { return bool("visuals.fullscreen_overlays"); }
	public boolean aimCameraEnabled() { return bool("visuals.aim_camera"); }
	/**
	 * Only the exact string "left" selects the left shoulder; any other stored value means right.
	 */
	public boolean aimShoulderLeft() { return "left".equals(value("visuals.aim_shoulder")); }
	public boolean reducedMotion() { return bool("accessibility.reduced_motion"); }
	public boolean reducedFlashes() { return bool("accessibility.reduced_flashes"); }
	public boolean textCuesEnabled() { return bool("accessibility.text_cues"); }
	public boolean heatVisionToggleActivation() {
		// Any stored value other than "toggle" behaves as hold.
		return "toggle".equals(value("controls.heat_vision_activation"));
	}

	/**
	 * Maps quality words to multipliers: vfx_quality "high" gives 1.30 and "low" gives 0.72, while
	 * an unrecognised word falls back to the normal 1.0.
	 */
	public float vfxScale() { return qualityScale(vfxQuality(), 0.72F, 1.0F, 1.30F); }
	public float heatGlowScale() { return qualityScale(heatVisionGlow(), 0.42F, 1.0F, 1.48F); }
	public float particleScale() { return qualityScale(particleQuality(), 0.50F, 1.0F, 1.55F); }
	/**
	 * Reduced motion cuts motion to 0.18 and reduced flashes cut flashes to 0.38; otherwise both
	 * stay at 1.0.
	 */
	public float motionScale() { return reducedMotion() ? 0.18F : 1.0F; }
	public float flashScale() { return reducedFlashes() ? 0.38F : 1.0F; }

	/// Cycles a known client presentation setting to its next valid value.
	public boolean cycle(final String id) {
		// Each list starts with the default and wraps, so vfx_quality goes normal, high, low,
		// normal; a value not in its list, such as a hand-edited "0.6" volume, jumps to the first
		// entry.
		final String next = switch (id) {
		case "controls.heat_vision_activation" -> next(value(id), "hold", "toggle");
		case "v.hide_effect_particles" -> Boolean.toString(!bool(id));
		case "visuals.vfx_quality", "visuals.heat_vision_glow", "visuals.particle_quality" ->
			next(value(id), "normal", "high", "low");
		case "visuals.xray_style" -> next(value(id), "classic", "subdued", "high_contrast");
		case "visuals.screen_shake", "visuals.fullscreen_overlays", "visuals.aim_camera",
				"audio.subtitles", "accessibility.reduced_motion", "accessibility.reduced_flashes",
				"accessibility.high_contrast_subtitles", "accessibility.text_cues",
				"accessibility.telepathic_pulse" -> Boolean.toString(!bool(id));
		case "visuals.aim_shoulder" -> next(value(id), "right", "left");
		case "visuals.swarm_overlay_intensity" -> next(value(id), "0.75", "1.0", "0.5", "0.25", "0.0");
		case "audio.voice_volume" -> next(value(id), "1.0", "0.75", "0.5", "0.25", "0.0");
		case "audio.subtitle_scale" -> next(value(id), "1.0", "1.25", "1.5", "0.75");
		case "audio.subtitle_position" -> next(value(id), "lower_center", "center", "upper_center");
		case "audio.subtitle_background" -> next(value(id), "0.65", "0.8", "0.5", "0.35", "0.2");
		default -> null;
		};
		// Unknown ids leave the map and the file untouched and report false.
		if (next == null) return false;
		values.put(id, next);
		// The new value stays in memory even when writing fails; the return value only reports
		// whether the file was written.
		return save();
	}

	/// Restores all client presentation settings that belong to one page.
	public void resetPage(final ConfigPage page) {
		// defaults() builds a fresh map on each call, so it is fetched once here rather than once
		// per setting.
		final Map<String, String> defaults = defaults();
		for (final Setting setting : settings(page)) {
			values.put(setting.id(), defaults.get(setting.id()));
		}
		// Saves even when the page has no client settings, which just rewrites the unchanged file.
		save();
	}

	/// Restores every client presentation setting to its shipped default.
	public void resetAll() {
		// Refills the map in place because the field is final and cannot be reassigned.
		values.clear();
		values.putAll(defaults());
		save();
	}

	/// Saves client presentation settings immediately.
	public synchronized boolean save() {
		final Path path = file();
		try {
			Files.createDirectories(path.getParent());
			final JsonObject root = new JsonObject();
			root.addProperty("schemaVersion", CURRENT_SCHEMA);
			// Fixes the section order in the JSON; every page listed must have a case in
			// sectionName(), which throws for CONTENT, GAMEPLAY and POWERS.
			for (final ConfigPage page : List.of(ConfigPage.V_EFFECTS, ConfigPage.VISUALS,
					ConfigPage.AUDIO_SUBTITLES, ConfigPage.ACCESSIBILITY, ConfigPage.ADVANCED)) {
				final JsonObject section = new JsonObject();
				for (final Setting setting : settings(page)) {
					// Drops everything up to the first dot, so "v.hide_effect_particles" is stored
					// as "hide_effect_particles"; the section comes from the page, not the prefix,
					// which puts "controls.heat_vision_activation" under "advanced".
					final String localName = setting.id().substring(setting.id().indexOf('.') + 1);
					section.addProperty(localName, values.get(setting.id()));
				}
				root.add(sectionName(page), section);
			}
			atomicWrite(path, GSON.toJson(root));
			return true;
		} catch (final IOException exception) {
			CompoundvMod.LOGGER.warn("[client-config] failed to save {}: {}", path, exception.toString());
			return false;
		}
	}

	private static ClientPresentationConfig load() {
		final ClientPresentationConfig config = new ClientPresentationConfig();
		final Path path = file();
		try {
			// A missing file is created with the defaults; if that write fails it is only logged
			// and the defaults are still used.
			if (!Files.exists(path)) {
				config.save();
				return config;
			}
			final JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
					.getAsJsonObject();
			// A missing or non-primitive schemaVersion counts as 1; a primitive that cannot be
			// read as an integer throws and sends the whole load to the catch below.
			final int schema = root.has("schemaVersion") && root.get("schemaVersion").isJsonPrimitive()
					? root.get("schemaVersion").getAsInt()
					: 1;
			for (final Setting setting : SETTINGS) {
				final JsonObject section = section(root, sectionName(setting.page()));
				// A missing section, or one that is not an object, leaves that page's settings at
				// their defaults.
				if (section == null) continue;
				final String localName = setting.id().substring(setting.id().indexOf('.') + 1);
				if (section.has(localName) && section.get(localName).isJsonPrimitive()) {
					// Values are taken as strings without checking them against the cycle lists,
					// so an unexpected word is kept and later handled by the getters' fallbacks.
					config.values.put(setting.id(), section.get(localName).getAsString());
				}
			}
			// Rewrites older files in the current layout; files at or above the current version
			// are left as they are.
			if (schema < CURRENT_SCHEMA) config.save();
		} catch (final RuntimeException | IOException exception) {
			CompoundvMod.LOGGER.warn("[client-config] failed to read {}: {} - using defaults",
					path, exception.toString());
		}
		return config;
	}

	/**
	 * Returns a new mutable map on each call, so callers can put into it without affecting other
	 * copies; its keys must match the ids in SETTINGS.
	 */
	private static Map<String, String> defaults() {
		final Map<String, String> result = new LinkedHashMap<>();
		result.put("controls.heat_vision_activation", "hold");
		result.put("v.hide_effect_particles", "false");
		result.put("visuals.vfx_quality", "normal");
		result.put("visuals.heat_vision_glow", "normal");
		result.put("visuals.xray_style", "classic");
		result.put("visuals.particle_quality", "normal");
		result.put("visuals.screen_shake", "true");
		result.put("visuals.fullscreen_overlays", "true");
		result.put("visuals.swarm_overlay_intensity", "0.75");
		result.put("visuals.aim_camera", "true");
		result.put("visuals.aim_shoulder", "right");
		result.put("audio.subtitles", "true");
		result.put("audio.voice_volume", "1.0");
		result.put("audio.subtitle_scale", "1.0");
		result.put("audio.subtitle_position", "lower_center");
		result.put("audio.subtitle_background", "0.65");
		result.put("accessibility.reduced_motion", "false");
		result.put("accessibility.reduced_flashes", "false");
		result.put("accessibility.high_contrast_subtitles", "false");
		result.put("accessibility.text_cues", "true");
		result.put("accessibility.telepathic_pulse", "true");
		return result;
	}

	/**
	 * next("high", "normal", "high", "low") finds index 1 and returns index 2, "low"; from the
	 * last entry the modulo wraps back to index 0.
	 */
	private static String next(final String current, final String... values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(current)) return values[(i + 1) % values.length];
		}
		return values[0];
	}

	private static float qualityScale(final String quality, final float low, final float normal, final float high) {
		return switch (quality) {
		case "low" -> low;
		case "high" -> high;
		default -> normal;
		};
	}

	/**
	 * Gives the JSON key for a page's section; because pages without a case throw, save() and
	 * load() need a case for every page used in SETTINGS.
	 */
	private static String sectionName(final ConfigPage page) {
		return switch (page) {
		case V_EFFECTS -> "vEffects";
		case VISUALS -> "visuals";
		case AUDIO_SUBTITLES -> "audioSubtitles";
		case ACCESSIBILITY -> "accessibility";
		case ADVANCED -> "advanced";
		default -> throw new IllegalArgumentException("No client section for " + page);
		};
	}

	private static JsonObject section(final JsonObject root, final String name) {
		try {
			// Returns null instead of throwing when the section is absent or not an object, so
			// load() can skip it.
			return root.has(name) && root.get(name).isJsonObject() ? root.getAsJsonObject(name) : null;
		} catch (final RuntimeException ignored) {
			return null;
		}
	}

	private static Path file() {
		// Resolves to compoundvmod/client.json inside the loader's config directory; save()
		// creates the compoundvmod folder when it is missing.
		return FabricLoader.getInstance().getConfigDir().resolve("compoundvmod").resolve("client.json");
	}

	private static void atomicWrite(final Path path, final String json) throws IOException {
		// The temporary file, client.json.tmp, sits beside the target so the move stays on one
		// filesystem.
		final Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
		Files.writeString(temporary, json, StandardCharsets.UTF_8);
		try {
			// An atomic replace keeps a reader from ever seeing a half-written file; where the
			// filesystem cannot do that, a plain replacing move is used instead.
			Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (final AtomicMoveNotSupportedException ignored) {
			Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/// One cycle-button shown on the Control Center.
	public record Setting(String id, ConfigPage page, String displayKey, ConfigAuthority authority) {
		/**
		 * Every entry in SETTINGS uses this constructor, so all of them are owned by
		 * CLIENT_PRESENTATION.
		 */
		public Setting(final String id, final ConfigPage page, final String displayKey) {
			this(id, page, displayKey, ConfigAuthority.CLIENT_PRESENTATION);
		}
	}
}
