// Stand-in for Fabric's EventFactory: array-backed events whose invoker is rebuilt on each register.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, null, invokerFactory);
    }

    /**
     * Fabric returns the sole listener itself when exactly one is registered; this stub still
     * wraps it through the factory, and it uses emptyInvoker only when there are none.
     */
    public static <T> Event<T> createArrayBacked(Class<T> type, T emptyInvoker, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, emptyInvoker, invokerFactory);
    }

    private static final class ArrayBacked<T> extends Event<T> {
        private final Class<? super T> type;
        private final T emptyInvoker;
        private final Function<T[], T> factory;
        private final List<T> listeners = new ArrayList<>();

        ArrayBacked(Class<? super T> type, T emptyInvoker, Function<T[], T> factory) {
            this.type = type;
            this.emptyInvoker = emptyInvoker;
            this.factory = factory;
            rebuild();
        }

        @Override
        public synchronized void register(T listener) {
            if (listener == null) throw new NullPointerException("Tried to register a null listener");
            listeners.add(listener);
            rebuild();
        }

        @SuppressWarnings("unchecked")
        private void rebuild() {
            if (listeners.isEmpty() && emptyInvoker != null) {
                invoker = emptyInvoker;
                return;
            }
            T[] array = listeners.toArray((T[]) Array.newInstance(type, listeners.size()));
            invoker = factory.apply(array);
        }
    }
}
