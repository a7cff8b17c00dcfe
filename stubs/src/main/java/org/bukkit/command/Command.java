// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String usage;
    private List<String> aliases = new ArrayList<>();
    private String permission;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }

    public String getUsage() { return usage; }

    /**
     * A null usage stays null in this stub; Bukkit's Command stores an empty string instead.
     */
    public Command setUsage(String usage) {
        this.usage = usage;
        return this;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = aliases;
        return this;
    }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }
}
