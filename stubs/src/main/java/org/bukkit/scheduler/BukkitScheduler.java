// Stand-in for the Paper/Bukkit API interface org.bukkit.scheduler.BukkitScheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the server thread at the next tick. */
    void runTask(Plugin plugin, Runnable task);
}
