// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Class<?> type, EventHandler spec, Listener listener, Method method) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            if (spec != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(method.getParameterTypes()[0], spec, listener, method));
            }
        }
    }

    /** Stand-in: drops every handler, as disabling the plug-in does. */
    public void clear() {
        handlers.clear();
    }

    /**
     * Calls the handlers of exactly this event's class in priority order, LOWEST first; those that ignore
     * cancelled events are skipped once it is cancelled. A handler's exception is logged, as Paper does.
     */
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream().filter(h -> h.type() == event.getClass())
                .sorted(Comparator.comparing(h -> h.spec().priority())).toList();
        for (Handler handler : matching) {
            if (handler.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName(), e.getCause() == null ? e : e.getCause());
            }
        }
    }
}
