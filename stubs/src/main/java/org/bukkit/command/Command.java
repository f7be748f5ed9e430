// Stand-in for the Paper/Bukkit API class org.bukkit.command.Command: a named command.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the command for the sender; returns false when the usage should be shown. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
