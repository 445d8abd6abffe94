// Stand-in for Minecraft's KeyMapping: a named binding with held state and a click counter; the launcher presses it by name or by its key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key key;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.key(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    public boolean isDown() {
        return isDown;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    /**
     * Scancode bindings never match here; vanilla compares the event's scancode for them.
     */
    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYSYM && event.key() == key.getValue();
    }

    public String saveString() {
        return key.getName();
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(key.displayName());
    }

    /** Launcher hook: holds or releases a mapping by name; a press counts one click. False if no such mapping. */
    public static boolean set(String name, boolean down) {
        KeyMapping mapping = ALL.get(name);
        if (mapping == null) return false;
        if (down && !mapping.isDown) mapping.clickCount++;
        mapping.isDown = down;
        return true;
    }

    /** Launcher hook: holds or releases every mapping bound to a physical key (GLFW code). */
    public static void set(int keyCode, boolean down) {
        KeyEvent event = new KeyEvent(keyCode, 0, 0);
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.matches(event)) set(mapping.name, down);
        }
    }

    /** Launcher hook: every mapping created so far, in creation order. */
    public static Collection<KeyMapping> all() {
        return ALL.values();
    }

    public record Category(Identifier id) {
        public static final Category MOVEMENT = register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category GAMEPLAY = register(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));
        public static final Category INVENTORY = register(Identifier.fromNamespaceAndPath("minecraft", "inventory"));
        public static final Category MULTIPLAYER = register(Identifier.fromNamespaceAndPath("minecraft", "multiplayer"));

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
