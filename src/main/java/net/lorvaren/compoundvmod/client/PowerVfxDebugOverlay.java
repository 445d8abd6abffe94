/*
 * Registers a bottom-left HUD element that lists one text line per VFX source recently active in
 * PowerVfxDiagnostics. toggle sets a lowercase substring filter that the render lambda reads each
 * frame through the shared static fields. line builds each row from a snapshot's batch, vertex and
 * per-mode counts.
 */
package net.lorvaren.compoundvmod.client;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Opt-in HUD listing active VFX diagnostics. The overlay shows only when
 * the vanilla debug screen is visible or after {@link #toggle(String)}
 * explicitly enables it.
 */
public final class PowerVfxDebugOverlay {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("compoundvmod", "power_vfx_diagnostics");
    private static boolean registered;
    private static boolean commandEnabled;
    private static String sourceFilter;

    private PowerVfxDebugOverlay() {
    }

    /**
     * The synchronized flag turns repeat calls into no-ops, so the element is added to the HUD
     * registry once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        HudElementRegistry.addLast(ID, (graphics, deltaTracker) -> {
            Minecraft client = Minecraft.getInstance();
            if (!client.getDebugOverlay().showDebugScreen() && !commandEnabled) {
                return;
            }

            List<PowerVfxDiagnostics.Snapshot> active = PowerVfxDiagnostics.activeSnapshots().stream()
                    .filter(snapshot -> sourceFilter == null || snapshot.source().toLowerCase(Locale.ROOT).contains(sourceFilter))
                    .toList();
            if (active.isEmpty()) {
                return;
            }

            // Lines stack upward from the bottom, 10 pixels apart: guiHeight 240 with 3 lines puts
            // the first at 198 and the last at 218, over a backdrop sized to the widest line.
            int y = graphics.guiHeight() - 12 - active.size() * 10;
            int maxWidth = 0;
            for (PowerVfxDiagnostics.Snapshot snapshot : active) {
                maxWidth = Math.max(maxWidth, client.font.width(line(snapshot)));
            }
            graphics.fill(3, y - 3, 9 + maxWidth, graphics.guiHeight() - 7, 0xB0101018);
            for (PowerVfxDiagnostics.Snapshot snapshot : active) {
                // Rows with any invalid vertices are drawn in red instead of the pale default.
                int color = snapshot.invalidVertices() == 0 ? 0xFFD9E8FF : 0xFFFF6B6B;
                graphics.text(client.font, line(snapshot), 6, y, color, false);
                y += 10;
            }
        });
    }

    public static boolean toggle(String requestedFilter) {
        String normalized = requestedFilter == null ? null : requestedFilter.trim().toLowerCase(Locale.ROOT);
        if (normalized != null && normalized.isBlank()) {
            normalized = null;
        }
        // Repeating the same filter while enabled turns the overlay off. Any other filter,
        // including none, keeps it on and swaps the filter: toggle("Beam") then toggle(" beam ")
        // disables it, while toggle("beam") then toggle(null) switches to all sources.
        if (commandEnabled && Objects.equals(sourceFilter, normalized)) {
            commandEnabled = false;
            sourceFilter = null;
        } else {
            commandEnabled = true;
            sourceFilter = normalized;
        }
        return commandEnabled;
    }

    public static String filter() {
        return sourceFilter == null ? "all" : sourceFilter;
    }

    /**
     * Builds lines such as "VFX beam b:2 v:48 D:24 E:24 bad:3". Only the four modes passed to
     * appendMode get a tag, and zero or absent counts are left out.
     */
    private static String line(PowerVfxDiagnostics.Snapshot snapshot) {
        StringBuilder modes = new StringBuilder();
        appendMode(modes, snapshot, PowerVfxRenderMode.DEPTH_TESTED_WORLD, "D");
        appendMode(modes, snapshot, PowerVfxRenderMode.EMISSIVE_WORLD, "E");
        appendMode(modes, snapshot, PowerVfxRenderMode.THROUGH_WALL, "T");
        appendMode(modes, snapshot, PowerVfxRenderMode.ADDITIVE_TRANSLUCENT, "A");
        String invalid = snapshot.invalidVertices() == 0 ? "" : " bad:" + snapshot.invalidVertices();
        return "VFX " + snapshot.source() + " b:" + snapshot.batches()
                + " v:" + snapshot.vertices() + modes + invalid;
    }

    private static void appendMode(
            StringBuilder target,
            PowerVfxDiagnostics.Snapshot snapshot,
            PowerVfxRenderMode mode,
            String shortName
    ) {
        Integer vertices = snapshot.verticesByMode().get(mode);
        if (vertices != null && vertices > 0) {
            target.append(' ').append(shortName).append(':').append(vertices);
        }
    }
}
