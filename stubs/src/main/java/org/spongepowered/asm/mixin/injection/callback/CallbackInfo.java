// Stand-in for Mixin's CallbackInfo: lets an injected handler cancel the target method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    /**
     * Cancels even when the injection is not cancellable; Mixin's cancel throws
     * CancellationException then.
     */
    public void cancel() { cancelled = true; }
}
