/*
 * Names the Control Center pages in a fixed order, each holding the translation key for its title.
 */
package net.lorvaren.compoundvmod.config;

/// Top-level Control Center pages.
public enum ConfigPage {
	/**
	 * The first three pages hold no client presentation settings, so the client config writes no
	 * JSON section for them.
	 */
	CONTENT("compoundvmod.control_center.page.content"),
	GAMEPLAY("compoundvmod.control_center.page.gameplay"),
	POWERS("compoundvmod.control_center.page.powers"),
	V_EFFECTS("compoundvmod.control_center.page.v_effects"),
	VISUALS("compoundvmod.control_center.page.visuals"),
	AUDIO_SUBTITLES("compoundvmod.control_center.page.audio_subtitles"),
	ACCESSIBILITY("compoundvmod.control_center.page.accessibility"),
	ADVANCED("compoundvmod.control_center.page.advanced");

	private final String titleKey;

	ConfigPage(final String titleKey) {
		this.titleKey = titleKey;
	}

	/// Returns the translated page-title key.
	public String titleKey() {
		return titleKey;
	}
}
