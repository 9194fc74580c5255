// Stand-in for the Fabric loader and Fabric API: only what ArgusBot calls, for build, tests and example.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Listeners in registration order; the invoker calls each of them. */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invokerFactory.apply(List.copyOf(listeners));
    }

    /** Drops every listener, as a new game start does. */
    public void clear() {
        // Fabric's Event offers no way to remove listeners.
        listeners.clear();
    }
}
