// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private final CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // Unlike Bukkit, this runs even when the plug-in is disabled and lets executor exceptions
        // through unwrapped.
        boolean success = executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer != null ? completer.onTabComplete(sender, this, alias, args) : null;
        if (result == null && executor instanceof TabCompleter) result = ((TabCompleter) executor).onTabComplete(sender, this, alias, args);
        // Where Bukkit falls back to player-name completion, this returns null.
        return result;
    }

    public Plugin getPlugin() { return owningPlugin; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
