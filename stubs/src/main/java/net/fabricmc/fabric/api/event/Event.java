// Stand-in for Fabric's Event: listeners kept in registration order; invoker() is built from them by the event's factory.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    /**
     * No phased register overload here, unlike Fabric's Event.
     */
    public abstract void register(T listener);
}
