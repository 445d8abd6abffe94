/*
 * Lists the server settings in a fixed order and answers lookups by page and by id. Each entry
 * ties a setting to a Control Center page, a label key, an authority, and reload or restart flags.
 * The list is built once and never changes, and settings(ConfigPage) keeps its order within a
 * page. Each id here has a matching case in ServerSettingCatalog's counterpart
 * ServerConfigSnapshot.value(), which renders "?" for an id it does not know, so renaming an id on
 * one side only breaks its display.
 */
package net.lorvaren.compoundvmod.config;

import java.util.List;
import java.util.Optional;

/**
 * Ordered, typed view over the configuration entries exposed by the Control Center.
 */
public final class ServerSettingCatalog {
    /**
     * One setting entry. requiresReload and requiresRestart are plain flags for callers: in this
     * list only the two rarity settings need a reload, and only world.generation needs a restart.
     */
    public record Setting(
            String id,
            ConfigPage page,
            String displayKey,
            ConfigAuthority authority,
            boolean requiresReload,
            boolean requiresRestart) {}

    /**
     * The order of this list is the order that settings() and settings(page) return. It holds 25
     * entries: 10 on GAMEPLAY, 13 on POWERS and 2 on ADVANCED. Only the world.* entries use
     * WORLD_GAMEPLAY authority.
     */
    private static final List<Setting> SETTINGS = List.of(
            new Setting("gameplay.experimental_limbs", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.experimental_limbs", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("gameplay.progression", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.progression", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("gameplay.max_level", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.max_level", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("gameplay.compound_v_rarity", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.compound_v_rarity", ConfigAuthority.SERVER_GAMEPLAY, true, false),
            new Setting("gameplay.temp_v_rarity", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.temp_v_rarity", ConfigAuthority.SERVER_GAMEPLAY, true, false),
            new Setting("world.generation", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.world_generation", ConfigAuthority.WORLD_GAMEPLAY, false, true),
            new Setting("world.cult_groves", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.cult_groves", ConfigAuthority.WORLD_GAMEPLAY, false, false),
            new Setting("gameplay.keep_powers_after_death", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.keep_powers_after_death", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("pvp.powers_affect_players", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.powers_affect_players", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("pvp.friendly_fire", ConfigPage.GAMEPLAY, "compoundvmod.control_center.setting.friendly_fire", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("balance.preset", ConfigPage.POWERS, "compoundvmod.control_center.setting.balance_preset", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("balance.damage", ConfigPage.POWERS, "compoundvmod.control_center.setting.power_damage", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("balance.cooldown", ConfigPage.POWERS, "compoundvmod.control_center.setting.power_cooldown", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("balance.resource_cost", ConfigPage.POWERS, "compoundvmod.control_center.setting.power_cost", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("balance.environmental_damage", ConfigPage.POWERS, "compoundvmod.control_center.setting.environmental_damage", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("heat_vision.mining", ConfigPage.POWERS, "compoundvmod.control_center.setting.heat_vision_mining", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("heat_vision.transmutation", ConfigPage.POWERS, "compoundvmod.control_center.setting.heat_vision_transmutation", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("heat_vision.beam_damage", ConfigPage.POWERS, "compoundvmod.control_center.setting.heat_vision_damage", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("blood.hunger_interval", ConfigPage.POWERS, "compoundvmod.control_center.setting.blood_hunger_interval", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("blood.red_thread_cost", ConfigPage.POWERS, "compoundvmod.control_center.setting.red_thread_cost", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("blood.red_thread_duration", ConfigPage.POWERS, "compoundvmod.control_center.setting.red_thread_duration", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("blood.red_thread_host_cap", ConfigPage.POWERS, "compoundvmod.control_center.setting.red_thread_host_cap", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("blood.spreading_host_cap", ConfigPage.POWERS, "compoundvmod.control_center.setting.spreading_host_cap", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("advanced.uranium_field", ConfigPage.ADVANCED, "compoundvmod.control_center.setting.uranium_field", ConfigAuthority.SERVER_GAMEPLAY, false, false),
            new Setting("advanced.network_budget", ConfigPage.ADVANCED, "compoundvmod.control_center.setting.network_budget", ConfigAuthority.SERVER_GAMEPLAY, false, false));

    private ServerSettingCatalog() {}

    /**
     * Returns the shared list itself, which is immutable, so callers cannot reorder or extend it.
     */
    public static List<Setting> settings() {
        return SETTINGS;
    }

    /**
     * Builds a new unmodifiable list on each call by scanning all entries. A page with no entries
     * gives an empty list.
     */
    public static List<Setting> settings(ConfigPage page) {
        return SETTINGS.stream().filter(setting -> setting.page() == page).toList();
    }

    /**
     * A linear scan that returns the first entry whose id equals the argument. The ids here are
     * distinct, and an unknown id or null gives an empty Optional, since equals(null) is false.
     */
    public static Optional<Setting> find(String id) {
        return SETTINGS.stream().filter(setting -> setting.id().equals(id)).findFirst();
    }
}
