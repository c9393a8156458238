// Stand-in for the Bukkit API: the loaded plug-ins and their listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    JavaPlugin getPlugin(String name);

    void disablePlugin(JavaPlugin plugin);

    void registerEvents(Listener listener, JavaPlugin plugin);
}
