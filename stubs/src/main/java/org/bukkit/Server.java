// Stand-in for the Paper/Bukkit API interface org.bukkit.Server, implemented by standin.StandInServer.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Bukkit's Server, this stub declares only these five methods.
 */
public interface Server {
    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    int broadcast(Component message);

    BukkitScheduler getScheduler();

    Logger getLogger();
}
