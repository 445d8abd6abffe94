// Stand-in for Minecraft's blaze3d InputConstants: GLFW key codes, keys by name, and a physical key state that the launcher drives.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class InputConstants {
    public static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54;
    public static final int KEY_A = 65, KEY_B = 66, KEY_C = 67, KEY_D = 68, KEY_E = 69, KEY_G = 71, KEY_H = 72,
            KEY_J = 74, KEY_K = 75, KEY_M = 77, KEY_N = 78, KEY_O = 79, KEY_R = 82, KEY_S = 83,
            KEY_U = 85, KEY_V = 86, KEY_W = 87, KEY_X = 88, KEY_Y = 89, KEY_Z = 90;
    public static final int KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_TAB = 258, KEY_LSHIFT = 340, KEY_LCONTROL = 341,
            KEY_RCONTROL = 345;
    public static final int MOUSE_BUTTON_LEFT = 0, MOUSE_BUTTON_RIGHT = 1, MOUSE_BUTTON_MIDDLE = 2;

    /** Physical keys currently held (GLFW codes); the launcher sets them. */
    private static final Set<Integer> DOWN = new HashSet<>();
    private static final Map<String, Integer> NAMED = new HashMap<>();
    static {
        for (char c = 'A'; c <= 'Z'; c++) NAMED.put(String.valueOf(c), (int) c);
        for (char c = '0'; c <= '9'; c++) NAMED.put(String.valueOf(c), (int) c);
        NAMED.put("SPACE", KEY_SPACE);
        NAMED.put("ESCAPE", KEY_ESCAPE);
        NAMED.put("TAB", KEY_TAB);
        NAMED.put("ENTER", 257);
        NAMED.put("KP_ENTER", 335);
        NAMED.put("LEFT_SHIFT", KEY_LSHIFT);
        NAMED.put("RIGHT_SHIFT", 344);
        NAMED.put("LEFT_CONTROL", KEY_LCONTROL);
        NAMED.put("RIGHT_CONTROL", KEY_RCONTROL);
    }

    /**
     * The window argument is ignored here. The answer comes only from keys passed to setKeyDown,
     * unlike Minecraft, which asks GLFW for that window's key state.
     */
    public static boolean isKeyDown(Window window, int key) {
        return DOWN.contains(key);
    }

    /** Launcher hook: presses or releases a physical key. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    /** GLFW code of a physical key name such as "R" or "LEFT_CONTROL", or -1. */
    public static int codeOf(String name) {
        return NAMED.getOrDefault(name.toUpperCase(Locale.ROOT), -1);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key key(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** Save name, e.g. key.keyboard.g, key.keyboard.left.shift, key.mouse.left. */
        public String getName() {
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 0 -> "key.mouse.left";
                    case 1 -> "key.mouse.right";
                    case 2 -> "key.mouse.middle";
                    default -> "key.mouse." + (value + 1);
                };
            }
            // Only keys listed in NAMED get a word name in this stub, so a key such as F1 comes
            // out as key.keyboard followed by its code. Minecraft names such keys, for example
            // key.keyboard.f1.
            for (Map.Entry<String, Integer> e : NAMED.entrySet()) {
                if (e.getValue() == value) {
                    return "key.keyboard." + e.getKey().toLowerCase(Locale.ROOT).replace('_', '.');
                }
            }
            return value < 0 ? "key.keyboard.unknown" : "key.keyboard." + value;
        }

        /** Short label as the controls screen shows it: "G", "Left Shift", "Left Button". */
        public String displayName() {
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 0 -> "Left Button";
                    case 1 -> "Right Button";
                    case 2 -> "Middle Button";
                    default -> "Button " + (value + 1);
                };
            }
            for (Map.Entry<String, Integer> e : NAMED.entrySet()) {
                if (e.getValue() == value) {
                    String n = e.getKey().toLowerCase(Locale.ROOT).replace('_', ' ');
                    StringBuilder sb = new StringBuilder();
                    for (String w : n.split(" ")) {
                        if (sb.length() > 0) sb.append(' ');
                        sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
                    }
                    return sb.toString();
                }
            }
            return "Unknown";
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
