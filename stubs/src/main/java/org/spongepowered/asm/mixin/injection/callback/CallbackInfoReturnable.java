// Stand-in for Mixin's CallbackInfoReturnable: carries the target method's return value, which a handler may replace (replacing also cancels).
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(R returnValue) {
        this.returnValue = returnValue;
    }

    public R getReturnValue() { return returnValue; }

    /**
     * A null return value throws NullPointerException here; Mixin's getter gives 0 instead.
     */
    public float getReturnValueF() { return (Float) returnValue; }

    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
        cancel();
    }
}
