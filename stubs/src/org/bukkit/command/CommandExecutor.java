// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
