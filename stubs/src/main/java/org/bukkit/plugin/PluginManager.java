// Stand-in for the Paper/Bukkit API interface org.bukkit.plugin.PluginManager, implemented by
// standin.StandInServer.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers each of the listener's @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Returns the loaded plug-in of that name, or null. */
    Plugin getPlugin(String name);
}
