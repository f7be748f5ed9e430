// Stand-in for the Paper/Bukkit API interface org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    default void onEnable() {
    }

    default void onDisable() {
    }
}
