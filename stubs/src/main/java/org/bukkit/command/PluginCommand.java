// Stand-in for Bukkit's PluginCommand: not Bukkit's code. Its executor is the plug-in unless one
// was set, and a false answer sends the usage line.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {

    private final JavaPlugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, JavaPlugin owner) {
        super(name, usage);
        this.owner = owner;
        this.executor = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? owner : executor;
    }

    public JavaPlugin getPlugin() {
        return owner;
    }

    /**
     * Skips the enabled and permission checks Bukkit's PluginCommand makes.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }
}
