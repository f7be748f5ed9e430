// Stand-in for the Paper/Bukkit API interface org.bukkit.command.CommandExecutor.
package org.bukkit.command;

public interface CommandExecutor {
    /** Returns false when the server should show the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
