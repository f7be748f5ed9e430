/*
 * Handles the plugin's single command. A first argument of reload, matched case-insensitively,
 * reloads the configuration for senders with the admin permission, and anything else prints a help
 * line.
 */
package com.yourname.elimination;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class EliminationCommand implements CommandExecutor {

    private final EliminationPlus plugin;

    public EliminationCommand(EliminationPlus plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true in this branch and at the end tells Bukkit the command was handled, so
        // Bukkit never prints the command's registered usage text.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (sender.hasPermission("eliminationplus.admin")) {
                plugin.reloadPlugin();
                sender.sendMessage("§aEliminationPlus has been reloaded!");
            } else {
                sender.sendMessage("§cYou don't have permission to use this command!");
            }
            return true;
        }

        // Reached with no arguments or with any first argument other than reload.
        sender.sendMessage("§6=== EliminationPlus Commands ===");
        sender.sendMessage("§e/eliminationplus reload §7- Reload the plugin");

        return true;
    }
}
