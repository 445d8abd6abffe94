// Stand-in for Mixin's Shadow annotation: marks a mixin member that mirrors one of the target class.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Shadow {
}
