// Stand-in for the Paper/Bukkit API class org.bukkit.command.PluginCommand: a command a plug-in
// declares in its plugin.yml, handed to the executor the plug-in sets.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) {
            throw new IllegalStateException(owner.getName() + " set no executor for /" + getName());
        }
        return executor.onCommand(sender, this, label, args);
    }
}
