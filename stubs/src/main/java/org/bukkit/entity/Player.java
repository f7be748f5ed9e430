// Stand-in for the Paper/Bukkit API interface org.bukkit.entity.Player, implemented by standin.StandInPlayer.
package org.bukkit.entity;

import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    /** The player who killed this one last, or null when the death had no player killer. */
    Player getKiller();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    Location getLocation();

    void showTitle(Title title);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
