// Stand-in for the Paper/Bukkit API interface org.bukkit.event.Listener.
package org.bukkit.event;

public interface Listener {
}
