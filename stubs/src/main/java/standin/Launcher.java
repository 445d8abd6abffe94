// Stand-in for the host program (the Fabric loader and the game): reads fabric.mod.json, calls the mod's
// entrypoints, runs data generation, or runs a server with one player and a client that take typed lines.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Launcher {
    private final PrintStream out;
    private JsonObject modJson;
    private boolean client;
    public MinecraftServer server;
    public ServerPlayer player;
    private static boolean initialized;
    private static Launcher current;
    private static List<Identifier> dimensions;

    public Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String playerName = "Dev";
        String datagen = null;
        boolean dedicated = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--player=")) playerName = arg.substring(9);
            else if (arg.equals("--player") && i + 1 < args.length) playerName = args[++i];
            else if (arg.startsWith("--datagen=")) datagen = arg.substring(10);
            else if (arg.equals("--datagen") && i + 1 < args.length) datagen = args[++i];
            else if (arg.equals("--server")) dedicated = true;
        }
        Launcher launcher = new Launcher(System.out);
        if (datagen != null) {
            launcher.datagen(Path.of(datagen));
            return;
        }
        launcher.start(playerName, dedicated);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!launcher.handle(line)) break;
        }
        launcher.stop();
    }

    /** Reads fabric.mod.json once, and says whether the accessor mixins can be applied. */
    private void readModJson() {
        if (modJson != null) return;
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            modJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        out.println("[launcher] loaded fabric.mod.json of " + modJson.get("id").getAsString());
        // Only accessor-style weaving is reported because Inject handlers are never applied here,
        // while the Fabric loader applies all mixin kinds.
        if (!ClassLoader.getSystemClassLoader().getClass().getName().equals(WeavingClassLoader.class.getName())) {
            out.println("[launcher] accessor mixins are not applied: start with -Djava.system.class.loader=standin.WeavingClassLoader");
        }
    }

    /** Reads fabric.mod.json and calls the entrypoints of the given kind that are in the build. */
    private void entrypoints(String kind) {
        readModJson();
        JsonObject all = modJson.getAsJsonObject("entrypoints");
        // Each entry is read as a class name string, while Fabric's format also allows an object
        // naming a language adapter and value, and a Class::member reference, which this reader
        // does not handle.
        if (all == null || !all.has(kind)) return;
        for (JsonElement entry : all.getAsJsonArray(kind)) {
            String name = entry.getAsString();
            Object instance;
            try {
                instance = Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // A missing entrypoint class is reported and skipped, where the Fabric loader
                // stops the launch with an error.
                out.println("[launcher] " + kind + " entrypoint " + name + " is not in the build");
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + name, e);
            }
            switch (instance) {
                case ModInitializer init when kind.equals("main") -> init.onInitialize();
                case ClientModInitializer init when kind.equals("client") -> init.onInitializeClient();
                default -> { }
            }
            out.println("[launcher] ran " + kind + " entrypoint " + name);
        }
    }

    /** Runs the main and data-generation entrypoints, then every provider into the folder. */
    public void datagen(Path folder) {
        if (!initialized) entrypoints("main");
        initialized = true;
        readModJson();
        FabricDataGenerator generator = new FabricDataGenerator(modJson.get("id").getAsString(), folder);
        JsonObject all = modJson.getAsJsonObject("entrypoints");
        for (JsonElement entry : all.getAsJsonArray("fabric-datagen")) {
            try {
                ((DataGeneratorEntrypoint) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeDataGenerator(generator);
            } catch (ClassNotFoundException e) {
                out.println("[launcher] fabric-datagen entrypoint " + entry.getAsString() + " is not in the build");
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String provider : generator.run()) {
            out.println("[launcher] datagen ran " + provider);
        }
        out.println("[launcher] datagen wrote " + folder.toAbsolutePath());
    }

    /** Calls the entrypoints, starts the server with its overworld and one operator player, and the client. */
    public void start(String playerName, boolean dedicated) {
        // A new start leaves the previous game first, as leaving a world does, so no state of it carries over.
        if (current != null) current.stop();
        current = this;
        Player.messageSink = out::println;
        client = !dedicated;
        // The mod registers into static registries, so its entrypoints run once per process; a later start
        // (as a test makes) gets a fresh server, player and client view.
        if (!initialized) {
            entrypoints("main");
            if (client) entrypoints("client");
            VanillaContent.register();
            initialized = true;
        }

        server = dedicated ? new MinecraftServer() : new IntegratedServer();
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(Level.OVERWORLD, overworld);
        for (Identifier id : dimensions()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            server.addLevel(key, new ServerLevel(server, key));
        }
        CommandBuildContext buildContext = new CommandBuildContext() { };
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), buildContext,
                dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        VanillaCommands.register(server.getCommands().getDispatcher());
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        List<String> levels = new ArrayList<>();
        server.getAllLevels().forEach(level -> levels.add(level.dimension().identifier().toString()));
        out.println("[launcher] server started with " + String.join(", ", levels));

        // The player joins at a fixed point, not at the world spawn the game uses for a new
        // player.
        player = join(playerName, new Vec3(0.5, 64, 0.5));
        player.setPermissionLevel(4);
        Player.shownPlayer = player.getUUID();

        if (client) {
            Minecraft mc = Minecraft.getInstance();
            mc.singleplayerServer = (IntegratedServer) server;
            mc.level = new ClientLevel(overworld);
            mc.player = new LocalPlayer(mc.level, player);
            ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommands.getActiveDispatcher(), buildContext);
            out.println("[launcher] client ready with " + mc.options.keyMappings.length + " vanilla and Fabric-registered key mappings");
        }
    }

    /** A player joins the overworld at the point, as a connection does; only the first one has the client. */
    private ServerPlayer join(String name, Vec3 at) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer joined = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        joined.setPos(at);
        server.getPlayerList().addPlayer(joined);
        server.overworld().addFreshEntity(joined);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(joined.connection, new PacketSender(joined), server);
        out.println("[launcher] " + name + " joined");
        return joined;
    }

    /** The dimensions that data files define (data/<namespace>/dimension/<path>.json), as the game loads them. */
    private static List<Identifier> dimensions() {
        // The class path does not change, so it is scanned once however many games start.
        if (dimensions == null) dimensions = scanDimensions();
        return dimensions;
    }

    private static List<Identifier> scanDimensions() {
        Pattern file = Pattern.compile("data/([a-z0-9_.-]+)/dimension/([a-z0-9_./-]+)\\.json");
        List<Identifier> found = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            try {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> walk = Files.walk(root)) {
                        walk.map(path -> root.relativize(path).toString().replace(File.separatorChar, '/')).forEach(name -> {
                            Matcher m = file.matcher(name);
                            if (m.matches()) found.add(Identifier.fromNamespaceAndPath(m.group(1), m.group(2)));
                        });
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        jar.stream().map(JarEntry::getName).map(file::matcher).filter(Matcher::matches)
                                .forEach(m -> found.add(Identifier.fromNamespaceAndPath(m.group(1), m.group(2))));
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    /** Handles one typed line; returns false on quit. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) return true;
        try {
            switch (words[0]) {
                case "quit" -> {
                    return false;
                }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "key" -> key(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "hold" -> hold(words[1]);
                case "release" -> release(words[1]);
                case "join" -> join(words[1], words.length > 4 ? new Vec3(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4])) : player.position());
                case "look" -> look(new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
                case "slot" -> player.getInventory().setSelectedSlot(Integer.parseInt(words[1]) - 1);
                case "hud" -> hud();
                case "screen" -> screen();
                case "click" -> click(line.trim().substring(5).trim());
                default -> {
                    if (!line.trim().startsWith("/")) {
                        out.println("[launcher] unknown line: " + line.trim());
                    } else if (!(client && ClientCommands.runIfKnown(line.trim().substring(1)))) {
                        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.trim());
                    }
                }
            }
        } catch (RuntimeException e) {
            out.println("[launcher] " + words[0] + " failed: " + e);
            e.printStackTrace(out);
        }
        return true;
    }

    /** Runs n server ticks, each followed by a client tick, with the held keys applied. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            for (ServerLevel level : server.getAllLevels()) {
                level.tick();
                ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
            }
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            // The player respawns without being asked once the death animation's ticks are over,
            // while the game waits for the respawn button unless the immediate-respawn rule is on.
            if (player.isDeadOrDying() && player.deathTime >= 20) respawn();
            if (client) {
                // The client ticks once after each server tick, in lock step, while the game runs
                // the integrated server on its own thread at its own pace.
                Minecraft.getInstance().tick();
                Interactions.clientTick(Minecraft.getInstance(), player);
            }
        }
    }

    /** As the respawn button does: a new player object at the spawn point, with what survives death copied over. */
    private void respawn() {
        ServerPlayer old = player;
        ServerLevel level = server.overworld();
        // Respawn is always at the fixed overworld point, while the game uses the player's bed or
        // respawn anchor, in its own dimension, when one is set.
        player = new ServerPlayer(server, level, old.getGameProfile());
        player.setPermissionLevel(old.getPermissionLevel());
        player.setPos(new Vec3(0.5, 64, 0.5));
        AttachmentTarget.copyForRespawn(old, player, false);
        old.remove(Entity.RemovalReason.KILLED);
        server.getPlayerList().removePlayer(old);
        server.getPlayerList().addPlayer(player);
        level.addFreshEntity(player);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, false);
        if (client) {
            Minecraft mc = Minecraft.getInstance();
            mc.player = new LocalPlayer(mc.level, player);
        }
        out.println("[launcher] " + player.getScoreboardName() + " respawned");
    }

    /** Holds the keys (mapping names or physical key names, joined by +) for the ticks, then releases them. */
    private void key(String names, int ticks) {
        press(names);
        tick(ticks);
        release(names);
    }

    /** Keeps the keys down across the following lines (from the next tick on, as a key held first), until released. */
    private void hold(String names) {
        press(names);
        tick(1);
    }

    private void press(String names) {
        for (String name : names.split("\\+")) {
            if (!KeyMapping.set(name, true)) {
                int code = InputConstants.codeOf(name);
                if (code < 0) throw new IllegalArgumentException("no key mapping or key named " + name);
                InputConstants.setKeyDown(code, true);
                // A physical key goes to the open screen; in game Escape opens the game menu, others press their mappings.
                if (client) {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.gui.screen() != null) mc.gui.screen().keyPressed(new KeyEvent(code, 0, 0));
                    else if (code == InputConstants.KEY_ESCAPE) mc.gui.setScreen(new PauseScreen());
                    else KeyMapping.set(code, true);
                }
            }
        }
    }

    /** Lets the keys go, then runs one tick. */
    private void release(String names) {
        for (String name : names.split("\\+")) {
            if (KeyMapping.set(name, false)) continue;
            int code = InputConstants.codeOf(name);
            InputConstants.setKeyDown(code, false);
            KeyMapping.set(code, false);
        }
        tick(1);
    }

    private void look(Vec3 target) {
        Vec3 d = target.subtract(player.getEyePosition());
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        player.setYRot((float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0));
        player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, horizontal)));
        player.setYHeadRot(player.getYRot());
        if (client) Minecraft.getInstance().player.syncFrom(player);
    }

    private void hud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        HudElementRegistry.extractAll(graphics, DeltaTracker.ONE);
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) screen.extractRenderState(graphics, 0, 0, 0.0F);
        out.println("[hud] " + graphics.drawn.size() + " strings drawn");
        for (String text : graphics.drawn) out.println("[hud] " + text);
    }

    private void screen() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            out.println("[screen] none");
            return;
        }
        out.println("[screen] " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        for (AbstractWidget widget : Screens.getWidgets(screen)) {
            out.println("[screen] " + (widget instanceof Button ? "button" : "widget") + " [" + widget.getMessage().getString() + "]"
                    + (widget.active ? "" : " (inactive)"));
        }
    }

    /** Presses the button with the label, else clicks the middle of the text drawn with it, or clicks at "x y". */
    private void click(String label) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) throw new IllegalStateException("no screen is open");
        if (label.matches("\\d+ \\d+")) {
            String[] xy = label.split(" ");
            clickAt(screen, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            return;
        }
        for (AbstractWidget widget : Screens.getWidgets(screen)) {
            if (widget instanceof Button button && widget.getMessage().getString().equalsIgnoreCase(label)) {
                button.onPress();
                out.println("[screen] pressed [" + label + "]");
                return;
            }
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        for (GuiGraphicsExtractor.Placed text : graphics.placed) {
            if (text.text().equalsIgnoreCase(label)) {
                clickAt(screen, text.x() + text.width() / 2, text.y() + 4);
                return;
            }
        }
        throw new IllegalArgumentException("no button or text labelled " + label);
    }

    /** As the mouse does: moves to the point (a frame is drawn there), presses the left button and releases it. */
    private void clickAt(Screen screen, int x, int y) {
        out.println("[screen] clicking at " + x + " " + y);
        screen.extractRenderState(new GuiGraphicsExtractor(), x, y, 0.0F);
        MouseButtonEvent event = new MouseButtonEvent(x, y, InputConstants.MOUSE_BUTTON_LEFT);
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    public void stop() {
        if (server == null) return;
        if (client) {
            Minecraft mc = Minecraft.getInstance();
            mc.gui.setScreen(null);
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), mc);
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        out.println("[launcher] server stopped");
        server = null;
        current = null;
    }
}
