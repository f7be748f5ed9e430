// Stand-in for the Paper/Bukkit API class org.bukkit.scheduler.BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs this task at the next tick. */
    public void runTask(Plugin plugin) {
        Bukkit.getServer().getScheduler().runTask(plugin, this);
    }
}
