// Stand-in for Fabric API's event: handlers are called in the order they registered.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();

    public void register(T handler) {
        handlers.add(handler);
    }

    public void fire(Consumer<T> call) {
        handlers.forEach(call);
    }
}
