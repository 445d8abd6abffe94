// Stand-in for Mixin's At annotation: names an injection point such as HEAD, TAIL or RETURN.
package org.spongepowered.asm.mixin.injection;

public @interface At {
    String value();
}
