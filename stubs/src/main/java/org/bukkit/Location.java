// Stand-in for the Paper/Bukkit API class org.bukkit.Location: a point in the world.
package org.bukkit;

public record Location(double x, double y, double z) {
}
