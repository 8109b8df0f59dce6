// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Keeps the loaded plug-ins and dispatches events to @EventHandler methods by parameter type. */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /**
     * Registers even for a disabled plug-in; the real server throws IllegalPluginAccessException
     * unless the plug-in is enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            register(plugin, listener, method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (!java.lang.reflect.Modifier.isPublic(method.getModifiers())) register(plugin, listener, method);
        }
    }

    private void register(Plugin plugin, Listener listener, Method method) {
        EventHandler annotation = method.getAnnotation(EventHandler.class);
        if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) return;
        method.setAccessible(true);
        handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled()));
    }

    public void unregisterAll(Listener listener) { handlers.removeIf(h -> h.listener() == listener); }

    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        // Matches by instanceof, so a handler for a parent type gets every subclass; the real
        // server refuses handlers for event classes without their own handler list.
        for (Handler handler : handlers) if (handler.type().isInstance(event)) matching.add(handler);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : matching) {
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
