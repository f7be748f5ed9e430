/*
 * Handles the plugin's admin command: with no arguments it prints a help list, otherwise it
 * matches the first argument without regard to case and dispatches to the plugin. Each feature
 * subcommand flips one switch through the matching toggle method on the plugin and reports the
 * state that method returns. Status reads the same flags through the plugin's getters and needs no
 * permission.
 */
package com.garvirel.elimination;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Holds no state of its own; every reading and change goes through the plugin instance passed in
 * at construction.
 */
public class EliminationCommand implements CommandExecutor {
    
    private final EliminationPlus plugin;
    
    public EliminationCommand(EliminationPlus plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no subcommand the help list is shown; returning true keeps Bukkit from also
        // printing the usage text from the plugin description.
        if (args.length == 0) {
            sender.sendMessage("§6=== EliminationPlus Commands ===");
            sender.sendMessage("§e/ep reload §7- Reload the plugin");
            sender.sendMessage("§e/ep toggle §7- Toggle auto-spectator on/off");
            sender.sendMessage("§e/ep discord §7- Toggle Discord messages on/off");
            sender.sendMessage("§e/ep sounds §7- Toggle elimination sounds on/off");
            sender.sendMessage("§e/ep titles §7- Toggle title messages on/off");
            sender.sendMessage("§e/ep messages §7- Toggle chat messages on/off");
            sender.sendMessage("§e/ep mobdeaths §7- Toggle mob death triggers on/off");
            sender.sendMessage("§e/ep status §7- Check current status");
            return true;
        }
        
        // Only the first argument is examined, so extra words such as "reload now" still run the
        // reload.
        if (args[0].equalsIgnoreCase("reload")) {
            // Every state-changing subcommand checks the same admin permission; a sender without
            // it gets the refusal message and nothing changes.
            if (sender.hasPermission("eliminationplus.admin")) {
                plugin.reloadPlugin();
                sender.sendMessage("§aEliminationPlus has been reloaded!");
            } else {
                sender.sendMessage("§cYou don't have permission to use this command!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("toggle")) {
            if (sender.hasPermission("eliminationplus.admin")) {
                // The toggle method flips the flag and returns the new value, so the message
                // always reports the state after the change.
                boolean newState = plugin.toggleAutoSpectator();
                sender.sendMessage("§aAuto-spectator mode is now " + (newState ? "§aENABLED" : "§cDISABLED"));
            } else {
                sender.sendMessage("§cYou don't have permission to use this command!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("discord")) {
            if (sender.hasPermission("eliminationplus.admin")) {
                // Discord, sounds, titles and messages toggles change only the in-memory switch,
                // so a later reload resets them to the values in the config file.
                boolean newState = plugin.toggleDiscord();
                sender.sendMessage("§aDiscord messages are now " + (newState ? "§aENABLED" : "§cDISABLED"));
            } else {
                sender.sendMessage("§cYou don't have permission to use this command!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("sounds")) {
            if (sender.hasPermission("eliminationplus.admin")) {
                boolean newState = plugin.toggleSounds();
                sender.sendMessage("§aElimination sounds are now " + (newState ? "§aENABLED" : "§cDISABLED"));
            } else {
                sender.sendMessage("§cYou don't have permission to use this command!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("titles")) {
            if (sender.hasPermission("eliminationplus.admin")) {
                boolean newState = plugin.toggleTitles();
                sender.sendMessage("§aTitle messages are now " + (newState ? "§aENABLED" : "§cDISABLED"));
            } else {
                sender.sendMessage("§cYou don't have permission to use this command!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("messages")) {
            if (sender.hasPermission("eliminationplus.admin")) {
                boolean newState = plugin.toggleMessages();
                sender.sendMessage("§aChat messages are now " + (newState ? "§aENABLED" : "§cDISABLED"));
            } else {
                sender.sendMessage("§cYou don't have permission to use this command!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("mobdeaths")) {
            if (sender.hasPermission("eliminationplus.admin")) {
                // Mob death and auto-spectator changes are written to the config when saving
                // toggle state is turned on.
                boolean newState = plugin.toggleMobDeaths();
                sender.sendMessage("§aMob death triggers are now " + (newState ? "§aENABLED" : "§cDISABLED"));
            } else {
                sender.sendMessage("§cYou don't have permission to use this command!");
            }
            return true;
        }
        
        // Status is open to any sender because it only reads flags.
        if (args[0].equalsIgnoreCase("status")) {
            sender.sendMessage("§6=== EliminationPlus Status ===");
            sender.sendMessage("§eAuto-spectator: " + (plugin.isAutoSpectatorEnabled() ? "§aENABLED" : "§cDISABLED"));
            // This line reports the Discord switch alone; sending also requires a non-empty
            // webhook URL, which is not shown here.
            sender.sendMessage("§eDiscord: " + (plugin.isDiscordToggled() ? "§aENABLED" : "§cDISABLED"));
            sender.sendMessage("§eSounds: " + (plugin.isSoundsToggled() ? "§aENABLED" : "§cDISABLED"));
            sender.sendMessage("§eTitles: " + (plugin.isTitlesToggled() ? "§aENABLED" : "§cDISABLED"));
            sender.sendMessage("§eMessages: " + (plugin.isMessagesToggled() ? "§aENABLED" : "§cDISABLED"));
            // The teams line has no toggle: its value is fixed when the plugin enables, based on
            // which team plugins are installed.
            sender.sendMessage("§eTeams: " + (plugin.areTeamsEnabled() ? "§aENABLED" : "§cDISABLED"));
            sender.sendMessage("§eMob Deaths: " + (plugin.isMobDeathsEnabled() ? "§aENABLED" : "§cDISABLED"));
            return true;
        }
        
        // Unrecognised subcommands still return true so Bukkit prints only this hint and not the
        // usage text.
        sender.sendMessage("§cUnknown command. Use /ep for help.");
        return true;
    }
}
