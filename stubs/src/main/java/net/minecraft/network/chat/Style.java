// Stand-in for Minecraft's Style: a text colour plus the non-colour formats (bold, italic) applied to a component.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final TextColor color;
    private final Set<ChatFormatting> formats;

    private Style(TextColor color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public TextColor getColor() { return color; }

    /** A colour replaces the colour; any other format is added. */
    public Style applyFormat(ChatFormatting format) {
        if (format.isColor()) return new Style(TextColor.fromRgb(format.getColor()), formats);
        // RESET is just added here; Minecraft's gives Style.EMPTY.
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        next.add(format);
        return new Style(color, next);
    }
}
