// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text; here it carries the plain string.
package net.minecraft.util;

/**
 * Minecraft's version has no text(); it hands its characters to a sink through accept.
 */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
