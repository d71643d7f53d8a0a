// Stand-in for Bukkit's PluginManager: not Bukkit's code. Holds the plug-ins, their listeners and
// commands; a disabled plug-in's listeners and commands no longer run.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Disabling cancels only a plug-in's tasks; its listeners stay registered and are skipped while it
 * is disabled, so they run again after a re-enable, where Bukkit unregisters them and they must be
 * registered again.
 */
public class PluginManager {

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<Plugin, Listener>> listeners = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void add(Plugin plugin) {
        plugins.add(plugin);
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    public void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().severe("Error occurred while enabling " + plugin.getName() + ": " + e);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && plugin.isEnabled()) {
            server.getScheduler().cancelTasks(plugin);
            try {
                javaPlugin.setEnabled(false);
            } catch (RuntimeException e) {
                javaPlugin.getLogger().severe("Error occurred while disabling " + plugin.getName() + ": " + e);
            }
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(Map.entry(plugin, listener));
    }

    /** Hands the event to every @EventHandler method, of an enabled plug-in, that takes its type. */
    public void callEvent(Event event) {
        for (Map.Entry<Plugin, Listener> entry : listeners) {
            // Only public handler methods are found, with no priority order, where Bukkit also
            // finds declared non-public ones and orders them by priority.
            for (Method method : entry.getValue().getClass().getMethods()) {
                if (entry.getKey().isEnabled() && method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getValue(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        server.getOutput().println("[" + entry.getKey().getName() + "] SEVERE: Could not pass "
                                + event.getClass().getSimpleName() + ": " + cause);
                    }
                }
            }
        }
    }

    public PluginCommand getCommand(String name) {
        for (Plugin plugin : plugins) {
            if (plugin instanceof JavaPlugin javaPlugin && plugin.isEnabled() && javaPlugin.getCommand(name) != null) {
                return javaPlugin.getCommand(name);
            }
        }
        return null;
    }

    public String getPermissionDefault(String node) {
        for (Plugin plugin : plugins) {
            if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.getDescription().getPermissionDefaults().containsKey(node)) {
                return javaPlugin.getDescription().getPermissionDefaults().get(node);
            }
        }
        return null;
    }
}
