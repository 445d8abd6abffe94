// Stand-in for Minecraft's TextColor: an RGB text colour.
package net.minecraft.network.chat;

/**
 * Stores the colour's low 24 bits, which equality and hashing compare.
 */
public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value;
    }

    public static TextColor fromRgb(int value) { return new TextColor(value & 0xFFFFFF); }

    public int getValue() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor other && other.value == value; }

    @Override
    public int hashCode() { return value; }
}
