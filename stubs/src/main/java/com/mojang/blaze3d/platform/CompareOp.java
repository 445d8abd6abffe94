// Stand-in for Minecraft's blaze3d CompareOp: depth test modes, inert.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS, GREATER_THAN_OR_EQUAL
}
