// Stand-in for Mixin's Unique annotation: marks a member added by a mixin.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Unique {
}
