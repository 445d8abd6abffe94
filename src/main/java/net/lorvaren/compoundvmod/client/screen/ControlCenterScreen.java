/*
 * Builds a paged, searchable settings screen whose page tabs, setting buttons and footer are all
 * recreated by init each time the state changes. Each page gathers rows from catalogs of content
 * modules, server settings and client presentation settings, then filters them by the search text
 * and lays the current slice out in one or two columns. Clicking an unlocked row cycles or toggles
 * its value and then rebuilds the widgets. Server values are edited on the integrated server
 * thread, edited and saved locally when no server controls them, and left unchanged when a remote
 * server does. The page, query and result page are fields, so they survive every rebuild.
 */
package net.lorvaren.compoundvmod.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.lorvaren.compoundvmod.client.config.ConfigClientState;
import net.lorvaren.compoundvmod.config.BalancePreset;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.config.ConfigAuthority;
import net.lorvaren.compoundvmod.config.ConfigPage;
import net.lorvaren.compoundvmod.config.ContentModuleCatalog;
import net.lorvaren.compoundvmod.config.ContentProfile;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.config.ServerConfigSnapshot;
import net.lorvaren.compoundvmod.config.ServerSettingCatalog;
import net.lorvaren.compoundvmod.network.ConfigNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ControlCenterScreen extends Screen {
   private static final int GAP = 4;
   private static final int ROW_HEIGHT = 24;
   private static final int TEXT = -1;
   private static final int TEXT_DIM = -5592406;
   private final Screen parent;
   /**
    * The current tab, the search text and the result page are kept across rebuildWidgets, which
    * calls init again and reads them to recreate the widgets.
    */
   private ConfigPage page;
   private String query;
   private int resultPage;
   private EditBox searchBox;
   /**
    * The next three fields are recomputed by init and read later by addFooter and
    * extractRenderState.
    */
   private int contentTop;
   private int pageCount;
   private int visibleResultCount;

   public ControlCenterScreen(Screen parent) {
      super(Component.translatable("compoundvmod.control_center.title"));
      this.page = ConfigPage.CONTENT;
      this.query = "";
      this.pageCount = 1;
      this.parent = parent;
   }

   /**
    * Order matters here: the tabs decide where the search box goes, the search box sets contentTop
    * for the rows, and addSettingRows sets pageCount before addFooter uses it to enable the next
    * button.
    */
   protected void init() {
      int tabsBottom = this.addPageTabs();
      int searchY = tabsBottom + 6;
      int searchWidth = Math.max(110, this.width - 20);
      this.searchBox =
         new EditBox(
            this.font, 10, searchY, searchWidth, 20, Component.translatable("compoundvmod.control_center.search")
         );
      this.searchBox.setMaxLength(80);
      this.searchBox.setHint(Component.translatable("compoundvmod.control_center.search_hint"));
      // Putting the saved query back into the new box keeps the typed search when the widgets are
      // rebuilt.
      this.searchBox.setValue(this.query);
      this.addRenderableWidget(this.searchBox);
      this.contentTop = searchY + 28;
      this.addSettingRows();
      this.addFooter();
   }

   private int addPageTabs() {
      ConfigPage[] pages = ConfigPage.values();
      int startY = 25;
      // For example, with six pages and a width of 300 the limit is 3 per row, which gives 2 tab
      // rows.
      int maximumPerRow = this.width >= 680 ? pages.length : (this.width >= 360 ? 4 : (this.width >= 250 ? 3 : 2));
      int perRow = Math.max(1, Math.min(maximumPerRow, pages.length));
      int rows = (pages.length + perRow - 1) / perRow;

      for (int row = 0; row < rows; row++) {
         int count = Math.min(perRow, pages.length - row * perRow);
         // Each button shares the width left after 12 pixels of margin and the gaps, and is
         // clamped to 28..100; at width 300 with 3 buttons this gives (300-12-8)/3 = 93, a total
         // of 287, and startX 6.
         int buttonWidth = Math.max(28, Math.min(100, (Math.max(28, this.width - 12 - (count - 1) * GAP)) / count));
         int totalWidth = count * buttonWidth + (count - 1) * GAP;
         int startX = (this.width - totalWidth) / 2;

         for (int column = 0; column < count; column++) {
            ConfigPage target = pages[row * perRow + column];
            Component fullLabel = Component.translatable(target.titleKey());
            // Brackets mark the active tab; the tooltip always shows the plain label.
            Component decorated = target == this.page ? Component.literal("[ ").append(fullLabel).append(" ]") : fullLabel;
            this.addRenderableWidget(
               Button.builder(
                     this.fitButtonLabel(decorated, buttonWidth - 10),
                     button -> {
                        this.page = target;
                        // A new page starts at its first result page, because the old index may be
                        // past the new page's result count.
                        this.resultPage = 0;
                        this.rebuildWidgets();
                     }
                  )
                  .bounds(startX + column * (buttonWidth + GAP), startY + row * ROW_HEIGHT, buttonWidth, 20)
                  .tooltip(Tooltip.create(fullLabel))
                  .build()
            );
         }
      }

      // The bottom of the last tab row, which init uses to place the search box.
      return startY + rows * ROW_HEIGHT;
   }

   private void addSettingRows() {
      List<ControlCenterScreen.Row> rows = this.buildRows().stream().filter(this::matchesSearch).toList();
      this.visibleResultCount = rows.size();
      int columns = this.width >= 420 ? 2 : 1;
      int footerRows = this.width >= 310 ? 1 : (this.width >= 180 ? 2 : 3);
      // For example, at 500x300 with contentTop 83 there are two columns and one footer row, so
      // (300-83-10-24)/24 = 7 lines, giving 14 rows per page; 30 matches would then make 3 pages.
      int availableLines = Math.max(1, (this.height - this.contentTop - 10 - footerRows * ROW_HEIGHT) / ROW_HEIGHT);
      int perPage = Math.max(columns, availableLines * columns);
      this.pageCount = Math.max(1, (rows.size() + perPage - 1) / perPage);
      // The result page is clamped again because a narrower search or a resize can shrink
      // pageCount below the stored page.
      this.resultPage = Math.max(0, Math.min(this.resultPage, this.pageCount - 1));
      int start = this.resultPage * perPage;
      int end = Math.min(rows.size(), start + perPage);
      // At width 500 each of the two columns is (500-20-4)/2 = 238 pixels wide.
      int columnWidth = (this.width - 20 - (columns - 1) * GAP) / columns;

      for (int index = start; index < end; index++) {
         ControlCenterScreen.Row row = rows.get(index);
         int local = index - start;
         int column = local % columns;
         int line = local / columns;
         int x = 10 + column * (columnWidth + GAP);
         int y = this.contentTop + line * ROW_HEIGHT;
         MutableComponent fullMessage = Component.empty();
         if (row.locked()) {
            fullMessage = fullMessage.append(Component.translatable("compoundvmod.control_center.lock_prefix"));
         }

         fullMessage = fullMessage.append(row.label()).append(": ").append(this.formatValue(row.id(), row.value()));
         Component message = this.fitButtonLabel(fullMessage, columnWidth - 12);
         // When the label had to be shortened, the full text is put before the authority tooltip
         // so the hidden part can still be read.
         Component rowTooltip = this.font.width(fullMessage) > columnWidth - 12
            ? Component.empty().append(fullMessage).append("\n").append(row.tooltip())
            : row.tooltip();
         Button widget = Button.builder(
               message,
               button -> {
                  // Locked rows already carry a null action, so this check stops clicks on them; a
                  // rebuild after the action shows the value that results.
                  if (!row.locked() && row.action() != null) {
                     row.action().run();
                     this.rebuildWidgets();
                  }
               }
            )
            .bounds(x, y, columnWidth, 20)
            .tooltip(Tooltip.create(rowTooltip))
            .build();
         this.addRenderableWidget(widget);
      }
   }

   /**
    * CONTENT lists the profile and all non-power modules, POWERS lists power settings and power
    * modules, GAMEPLAY lists server settings only, and any other page lists client presentation
    * settings, with ADVANCED also adding its server settings.
    */
   private List<ControlCenterScreen.Row> buildRows() {
      List<ControlCenterScreen.Row> rows = new ArrayList<>();
      // Locking is worked out once per build; client presentation rows are never locked.
      boolean locked = this.serverValuesLocked();
      ServerConfigSnapshot server = this.displayedServerSnapshot();
      if (this.page == ConfigPage.CONTENT) {
         rows.add(
            new ControlCenterScreen.Row(
               "content.profile",
               Component.translatable("compoundvmod.control_center.setting.content_profile"),
               server.contentProfile(),
               ConfigAuthority.SERVER_GAMEPLAY,
               locked,
               locked ? null : this::cycleContentProfile,
               this.authorityTooltip(ConfigAuthority.SERVER_GAMEPLAY, locked, false, false, "")
            )
         );

         for (ContentModuleCatalog.Module module : ContentModuleCatalog.modules()) {
            if (module.category() != ContentModuleCatalog.Category.POWER) {
               rows.add(this.moduleRow(module, server, locked));
            }
         }
      } else if (this.page == ConfigPage.POWERS) {
         for (ServerSettingCatalog.Setting setting : ServerSettingCatalog.settings(ConfigPage.POWERS)) {
            rows.add(this.serverRow(setting, server, locked));
         }

         for (ContentModuleCatalog.Module module : ContentModuleCatalog.modules(ContentModuleCatalog.Category.POWER)) {
            rows.add(this.moduleRow(module, server, locked));
         }
      } else if (this.page == ConfigPage.GAMEPLAY) {
         for (ServerSettingCatalog.Setting setting : ServerSettingCatalog.settings(ConfigPage.GAMEPLAY)) {
            rows.add(this.serverRow(setting, server, locked));
         }
      } else {
         // Client rows read and cycle the client presentation config directly, without going
         // through editServerConfig.
         for (ClientPresentationConfig.Setting setting : ClientPresentationConfig.settings(this.page)) {
            rows.add(
               new ControlCenterScreen.Row(
                  setting.id(),
                  Component.translatable(setting.displayKey()),
                  ClientPresentationConfig.get().value(setting.id()),
                  setting.authority(),
                  false,
                  () -> ClientPresentationConfig.get().cycle(setting.id()),
                  this.authorityTooltip(setting.authority(), false, false, false, "")
               )
            );
         }

         if (this.page == ConfigPage.ADVANCED) {
            for (ServerSettingCatalog.Setting setting : ServerSettingCatalog.settings(ConfigPage.ADVANCED)) {
               rows.add(this.serverRow(setting, server, locked));
            }
         }
      }

      return rows;
   }

   /**
    * The value is the string form of the boolean, which formatValue turns into the enabled or
    * disabled label and which a search for "true" or "false" also matches.
    */
   private ControlCenterScreen.Row moduleRow(ContentModuleCatalog.Module module, ServerConfigSnapshot snapshot, boolean locked) {
      boolean enabled = snapshot.moduleEnabled(module.id());
      String dependencyText = module.dependencies().isEmpty() ? "" : String.join(", ", module.dependencies());
      return new ControlCenterScreen.Row(
         module.id(),
         Component.translatable(module.displayKey()),
         Boolean.toString(enabled),
         module.authority(),
         locked,
         locked ? null : () -> this.editServerConfig(config -> config.setModuleEnabled(module.id(), !config.isModuleEnabled(module.id()))),
         this.authorityTooltip(module.authority(), locked, module.requiresReload(), module.requiresRestart(), dependencyText)
      );
   }

   private ControlCenterScreen.Row serverRow(ServerSettingCatalog.Setting setting, ServerConfigSnapshot snapshot, boolean locked) {
      return new ControlCenterScreen.Row(
         setting.id(),
         Component.translatable(setting.displayKey()),
         snapshot.value(setting.id()),
         setting.authority(),
         locked,
         locked ? null : () -> this.editServerConfig(config -> config.cycleSetting(setting.id())),
         this.authorityTooltip(setting.authority(), locked, setting.requiresReload(), setting.requiresRestart(), "")
      );
   }

   /**
    * Five buttons: previous, next, reset page, reset all and done, laid out by index with footerX
    * and footerY.
    */
   private void addFooter() {
      int y = this.height - 26;
      int count = 5;
      int columns = this.width >= 310 ? count : (this.width >= 180 ? 3 : 2);
      int rows = (count + columns - 1) / columns;
      int buttonWidth = Math.max(28, Math.min(100, Math.max(28, this.width - 12 - (columns - 1) * GAP) / columns));
      int totalWidth = columns * buttonWidth + (columns - 1) * GAP;
      int x = (this.width - totalWidth) / 2;
      // This replaces the earlier y so that the stacked footer rows end 6 pixels above the bottom;
      // at width 250 there are 3 columns and 2 rows, so y is height - 54.
      y = this.height - 6 - rows * ROW_HEIGHT;
      Component previousLabel = Component.translatable("compoundvmod.control_center.previous");
      Button previous = this.addRenderableWidget(
         Button.builder(
               this.fitButtonLabel(previousLabel, buttonWidth - 10),
               button -> {
                  this.resultPage = Math.max(0, this.resultPage - 1);
                  this.rebuildWidgets();
               }
            )
            .bounds(x, y, buttonWidth, 20)
            .tooltip(Tooltip.create(previousLabel))
            .build()
      );
      // Previous and next are disabled at the ends of the range, which matches the clamping in
      // their click handlers.
      previous.active = this.resultPage > 0;
      Component nextLabel = Component.translatable("compoundvmod.control_center.next");
      Button next = this.addRenderableWidget(
         Button.builder(
               this.fitButtonLabel(nextLabel, buttonWidth - 10),
               button -> {
                  this.resultPage = Math.min(this.pageCount - 1, this.resultPage + 1);
                  this.rebuildWidgets();
               }
            )
            .bounds(this.footerX(x, buttonWidth, columns, 1), this.footerY(y, columns, 1), buttonWidth, 20)
            .tooltip(Tooltip.create(nextLabel))
            .build()
      );
      next.active = this.resultPage + 1 < this.pageCount;
      // Reset page is disabled only when server values are locked on a server page that has no
      // client presentation settings, because then there would be nothing it could reset.
      boolean resetLocked = this.serverValuesLocked() && this.pageHasServerValues() && ClientPresentationConfig.settings(this.page).isEmpty();
      Component resetPageLabel = Component.translatable("compoundvmod.control_center.reset_page");
      Button resetPageButton = this.addRenderableWidget(
         Button.builder(this.fitButtonLabel(resetPageLabel, buttonWidth - 10), button -> this.resetPage())
            .bounds(this.footerX(x, buttonWidth, columns, 2), this.footerY(y, columns, 2), buttonWidth, 20)
            .tooltip(
               Tooltip.create(
                  resetLocked
                     ? Component.translatable("compoundvmod.control_center.controlled_by_server")
                     : Component.translatable("compoundvmod.control_center.reset_page.tooltip")
               )
            )
            .build()
      );
      resetPageButton.active = !resetLocked;
      // While locked, reset all can only reset client settings, so the label says so.
      Component resetAllLabel = this.serverValuesLocked()
         ? Component.translatable("compoundvmod.control_center.reset_client")
         : Component.translatable("compoundvmod.control_center.reset_all");
      this.addRenderableWidget(Button.builder(this.fitButtonLabel(resetAllLabel, buttonWidth - 10), button -> this.resetAll())
         .bounds(this.footerX(x, buttonWidth, columns, 3), this.footerY(y, columns, 3), buttonWidth, 20)
         .tooltip(Tooltip.create(resetAllLabel))
         .build());
      this.addRenderableWidget(
         Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
            .bounds(this.footerX(x, buttonWidth, columns, 4), this.footerY(y, columns, 4), buttonWidth, 20)
            .build()
      );
   }

   /**
    * Buttons wrap by index; with 3 columns, index 4 lands in column 1 on the second row, at startX
    * + buttonWidth + GAP and startY + 24.
    */
   private int footerX(int startX, int buttonWidth, int columns, int index) {
      return startX + index % columns * (buttonWidth + GAP);
   }

   private int footerY(int startY, int columns, int index) {
      return startY + index / columns * ROW_HEIGHT;
   }

   /**
    * A label that fits is returned as is with its styling; otherwise characters are dropped from
    * the end until the text plus "..." fits, and the result is a plain literal without the
    * original styling.
    */
   private Component fitButtonLabel(Component message, int maxWidth) {
      String text = message.getString();
      if (this.font.width(text) <= maxWidth) {
         return message;
      }

      String ellipsis = "...";
      int end = text.length();

      while (end > 0 && this.font.width(text.substring(0, end) + ellipsis) > maxWidth) {
         end--;
      }

      // If not even one character fits with the ellipsis, end reaches 0 and the label is just
      // "...".
      return Component.literal(text.substring(0, Math.max(0, end)) + ellipsis);
   }

   private void resetPage() {
      // The client part is always reset; the server part is reset only when it is not locked.
      ClientPresentationConfig.get().resetPage(this.page);
      if (!this.serverValuesLocked()) {
         this.editServerConfig(config -> config.resetPage(this.page));
      }

      this.resultPage = 0;
      this.rebuildWidgets();
   }

   private void resetAll() {
      ClientPresentationConfig.get().resetAll();
      if (!this.serverValuesLocked()) {
         this.editServerConfig(ModConfig::resetAll);
      }

      this.resultPage = 0;
      this.rebuildWidgets();
   }

   private void cycleContentProfile() {
      ContentProfile current = ModConfig.get().contentProfile();
      // Profiles cycle in a fixed loop of four, and CUSTOM goes back to the start of the loop.
      ContentProfile next = switch (current) {
         case FULL_COMPOUND_V -> ContentProfile.THE_BOYS_UNIVERSE_ONLY;
         case THE_BOYS_UNIVERSE_ONLY -> ContentProfile.COMPOUND_V_ORIGINALS_ONLY;
         case COMPOUND_V_ORIGINALS_ONLY -> ContentProfile.EXTERNAL_CROSSOVER_ONLY;
         case EXTERNAL_CROSSOVER_ONLY -> ContentProfile.FULL_COMPOUND_V;
         case CUSTOM -> ContentProfile.FULL_COMPOUND_V;
      };
      // The next profile comes from ModConfig.get() here on the calling thread, before the edit is
      // handed to editServerConfig.
      this.editServerConfig(config -> config.applyContentProfile(next));
   }

   private boolean matchesSearch(ControlCenterScreen.Row row) {
      // Matching is case-insensitive against the id, the translated label and the raw unformatted
      // value, so "75%" does not match a stored "0.75".
      String needle = this.query.trim().toLowerCase(Locale.ROOT);
      if (needle.isEmpty()) {
         return true;
      } else {
         return row.id().toLowerCase(Locale.ROOT).contains(needle)
            || row.label().getString().toLowerCase(Locale.ROOT).contains(needle)
            || row.value().toLowerCase(Locale.ROOT).contains(needle);
      }
   }

   /**
    * The first line is either the server-controlled notice or the authority name, then an optional
    * dependency line, then at most one of restart or reload, with restart taking precedence.
    */
   private Component authorityTooltip(ConfigAuthority authority, boolean locked, boolean reload, boolean restart, String dependencies) {
      Component result = locked
         ? Component.translatable("compoundvmod.control_center.controlled_by_server")
         : Component.translatable("compoundvmod.control_center.authority." + authority.serializedName());
      if (!dependencies.isEmpty()) {
         result = Component.empty()
            .append(result)
            .append("\n")
            .append(Component.translatable("compoundvmod.control_center.dependencies", new Object[]{dependencies}));
      }

      if (restart) {
         result = Component.empty().append(result).append("\n").append(Component.translatable("compoundvmod.control_center.requires_restart"));
      } else if (reload) {
         result = Component.empty().append(result).append("\n").append(Component.translatable("compoundvmod.control_center.requires_reload"));
      }

      return result;
   }

   /**
    * The checks are ordered: booleans and enabled/disabled first, then the two enum ids parsed
    * with a CUSTOM fallback, then numbers and units shown as they are, then decimals, and last a
    * translation key built from the raw value.
    */
   private Component formatValue(String id, String raw) {
      if (!"true".equalsIgnoreCase(raw) && !"enabled".equalsIgnoreCase(raw)) {
         if (!"false".equalsIgnoreCase(raw) && !"disabled".equalsIgnoreCase(raw)) {
            if (id.equals("content.profile")) {
               ContentProfile profile = ContentProfile.parse(raw, ContentProfile.CUSTOM);
               return Component.translatable(profile.translationKey());
            } else if (id.equals("balance.preset")) {
               BalancePreset preset = BalancePreset.parse(raw, BalancePreset.CUSTOM);
               return Component.translatable(preset.translationKey());
            } else if (!raw.endsWith("%") && !raw.matches("-?\\d+") && !raw.matches("-?\\d+\\s*(?:ticks|s)")) {
               // Plain decimal values are shown as percentages
               if (raw.matches("-?\\d+(\\.\\d+)?")) {
                  try {
                     // For example, "0.75" becomes 75% and "1.5" becomes 150%; integers never
                     // reach this branch because the check above already shows them unchanged.
                     return Component.literal(Math.round(Float.parseFloat(raw) * 100.0F) + "%");
                  } catch (NumberFormatException ignored) {
                     return Component.literal(raw);
                  }
               } else {
                  return Component.translatable("compoundvmod.control_center.value." + raw);
               }
            } else {
               // Values that end in %, plain integers and numbers followed by ticks or s are shown
               // unchanged.
               return Component.literal(raw);
            }
         } else {
            return Component.translatable("compoundvmod.control_center.value.disabled");
         }
      } else {
         return Component.translatable("compoundvmod.control_center.value.enabled");
      }
   }

   /**
    * The search box is checked on every tick instead of through a change callback; when the text
    * changes the results go back to the first page and the rebuilt, new box gets focus again.
    */
   public void tick() {
      super.tick();
      if (this.searchBox != null && !Objects.equals(this.query, this.searchBox.getValue())) {
         this.query = this.searchBox.getValue();
         this.resultPage = 0;
         this.rebuildWidgets();
         this.setInitialFocus(this.searchBox);
      }
   }

   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      // Titles and counters are shortened the same way as button labels so they fit within a
      // 10-pixel margin.
      graphics.centeredText(this.font, this.fitButtonLabel(this.title, Math.max(20, this.width - 20)), this.width / 2, 8, TEXT);
      Component resultText = Component.translatable(
         "compoundvmod.control_center.results", new Object[]{this.visibleResultCount, this.resultPage + 1, this.pageCount}
      );
      int resultMaxWidth = Math.max(20, this.width - 20);
      Component visibleResult = this.fitButtonLabel(resultText, resultMaxWidth);
      graphics.text(this.font, visibleResult, 10, this.contentTop - 10, TEXT_DIM, false);
      if (this.serverValuesLocked() && this.pageHasServerValues()) {
         Component lock = Component.translatable("compoundvmod.control_center.server_lock_status");
         int lockWidth = this.font.width(lock);
         int resultWidth = this.font.width(visibleResult);
         // The lock notice is drawn at the right only when it fits next to the result counter with
         // 28 pixels to spare; otherwise it is left out.
         if (lockWidth + resultWidth + 28 <= this.width) {
            graphics.text(this.font, lock, this.width - 10 - lockWidth, this.contentTop - 10, TEXT_DIM, false);
         }
      }

      // Widgets are drawn after the text that was just added.
      super.extractRenderState(graphics, mouseX, mouseY, partialTick);
   }

   public void onClose() {
      // Closing returns to the screen that opened this one.
      this.minecraft.gui.setScreen(this.parent);
   }

   public void onServerConfigUpdated() {
      // Rebuilding happens only while this screen is shown, so an update that arrives after it has
      // closed does not touch its widgets.
      if (this.minecraft != null && this.minecraft.gui.screen() == this) {
         this.rebuildWidgets();
      }
   }

   // Server values are read-only when a remote server controls the config
   private boolean serverValuesLocked() {
      // A player who hosts a single-player world is never locked out, even if a server is in
      // control; a null minecraft reference counts as remote.
      return ConfigClientState.serverControlled() && (this.minecraft == null || !this.minecraft.hasSingleplayerServer());
   }

   private boolean pageHasServerValues() {
      return this.page == ConfigPage.CONTENT
         || this.page == ConfigPage.GAMEPLAY
         || this.page == ConfigPage.POWERS
         || this.page == ConfigPage.ADVANCED;
   }

   private ServerConfigSnapshot displayedServerSnapshot() {
      // The host shows its live config, while a remote client shows the last snapshot held in
      // ConfigClientState.
      return this.minecraft != null && this.minecraft.hasSingleplayerServer() ? ModConfig.get().snapshot() : ConfigClientState.snapshot();
   }

   // On an integrated server the edit runs on the server thread and changes are broadcast to players
   private void editServerConfig(Consumer<ModConfig> edit) {
      if (this.minecraft != null && this.minecraft.hasSingleplayerServer()) {
         IntegratedServer server = this.minecraft.getSingleplayerServer();
         if (server == null) {
            return;
         }

         // The edit is queued on the server, so the rebuild that follows a row action may run
         // before the change has been applied.
         server.execute(() -> {
            ModConfig serverConfig = ModConfig.get();
            edit.accept(serverConfig);
            if (serverConfig.save()) {
               // Players receive the config again only when save reports success.
               ConfigNetworking.broadcast(server);
            }
         });
      } else if (!ConfigClientState.serverControlled()) {
         ModConfig config = ModConfig.get();
         edit.accept(config);
         config.save();
      }
   }

   /**
    * One settings button: the raw value is used for display and search, and the action is null for
    * locked server rows.
    */
   private record Row(String id, Component label, String value, ConfigAuthority authority, boolean locked, Runnable action, Component tooltip) {
   }
}
